/*
 * Callback receiving each parsed logcat message from ddmlib.
 */
package com.torlelin.device.android;

import com.android.ddmlib.logcat.LogCatMessage;

public interface LogCatListener2 {
	public void onLogCatMessage(LogCatMessage message);

}
