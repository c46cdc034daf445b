/*
 * Adapts ddmlib's batch callback to the per-message LogCatListener2 interface. It hands each
 * message in a batch, in order, to every listener currently in the owner LogCatBuffer's list.
 */
package com.torlelin.imagestudio.logcat;

import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.android.LogCatListener2;

import java.util.Iterator;
import java.util.List;

class LogCatForwarder implements LogCatListener {
	final LogCatBuffer owner;

	LogCatForwarder(LogCatBuffer owner) {
		this.owner = owner;
	}

	public void log(List<LogCatMessage> msgList) {

		for (Iterator<LogCatMessage> iterator = msgList.iterator(); iterator
				.hasNext();) {
			LogCatMessage msg = (LogCatMessage) iterator.next();
			for (Iterator<LogCatListener2> iterator2 = owner.listeners
					.iterator(); iterator2.hasNext();) {
				LogCatListener2 l =  (LogCatListener2) iterator2.next();
				l.onLogCatMessage(msg);
			}

		}
	}

}
