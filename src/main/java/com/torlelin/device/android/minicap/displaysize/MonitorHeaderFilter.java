/*
 * Acceptor for the monitor script's first output in MonitoringOrientationPoller.launchMonitor. It
 * returns false for empty buffers and for text in which the header pattern finds a match, so
 * waiting continues.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.android.minicap.client.MinicapPattern;
import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;

class MonitorHeaderFilter implements Predicate<ProtectedByteArrayBuffer>
{
	final AtomicReference	resultRef;

	final MonitoringOrientationPoller outer;
	
	MonitorHeaderFilter(MonitoringOrientationPoller outer, AtomicReference resultRef)
	{
		this.outer = outer;
		this.resultRef = resultRef;
	}


	public boolean acceptOutput(ProtectedByteArrayBuffer buffer)
	{
		boolean retain;
		if (buffer == null || buffer.isEmpty())
			retain = false;
		else
		{
			String str = buffer.toString();
			Pattern regEx = MinicapPattern.MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT.getPattern();

			// On accept the text goes to resultRef. launchMonitor extracts from it the value later
			// passed to ProcessKiller, and the buffer is marked discarded.
			retain = !regEx.matcher(str).find();
			if (retain)
			{
				resultRef.set(str);
				buffer.markDiscarded();
			}

		}

		return retain;
	}

	@Override
	public boolean test(ProtectedByteArrayBuffer buffer)
	{
		return acceptOutput(buffer);
	}

}
