/*
 * Repeating task that MonitoringOrientationPoller schedules when its display-size script works,
 * and each run reads and applies the orientation. When a read fails, it clears the running flag.
 * It relaunches the monitor with the next attempt number if the poller was not stopped, then
 * throws to end its own repetition.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.Orientation;
import com.torlelin.image.agent.InternalException;

import org.apache.commons.lang3.tuple.Pair;

class MonitorPollTask implements Runnable
{
	final ProcessBuilder	command;
	final String		tag;
	final int			attempt;
	
	final MonitoringOrientationPoller outer;
	
	MonitorPollTask(MonitoringOrientationPoller outer, ProcessBuilder command, String tag, int attempt)
	{
		this.outer = outer;
		this.command = command;
		this.tag = tag;
		this.attempt = attempt;
	}
	
	@Override
	public void run()
	{

		// abort throws, so a stopped poller never reaches the read.
		if (!outer.isRunning())
		{
			outer.running.set(false);
			abort();
		}

		Pair<String, Orientation> size = outer.readOrientation(true);

		if (size == null)
		{
			outer.running.set(false);

			if (outer.isBaseRunning())
				outer.launchMonitor(command, false, tag, attempt + 1);
			
			abort();
		}
		else
			outer.applyOrientation(size.getRight());
	}
	
	// Throwing ends the repeating task
	private void abort()
	{
		throw new InternalException(null, "Stop " + Thread.currentThread().getName(), "INTERNAL_ERROR");
	}
}
