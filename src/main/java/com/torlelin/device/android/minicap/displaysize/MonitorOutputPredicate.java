/*
 * Acceptor for the running monitor script in MonitoringOrientationPoller.runMonitor. A buffer
 * containing P or L applies portrait or landscape and keeps the wait going, while returning true
 * ends it. The wait ends when the poller no longer runs, when output holds neither letter, or when
 * silence lasts longer than TIMEOUT. The last two cases also clear the poller's running flag.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.minicap.client.MinicapUtils;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

class MonitorOutputPredicate implements Predicate<ProtectedByteArrayBuffer>
{
	final ProcessBuilder	command;

	private final long		TIMEOUT;
	private long			lastOutputTime;
	
	final MonitoringOrientationPoller outer;
	
	MonitorOutputPredicate(MonitoringOrientationPoller outer, ProcessBuilder command)
	{
		this.outer = outer;
		
		this.command = command;
		// A third of the shared timeout, so 30000 ms would allow 10000 ms of silence.
		TIMEOUT = MinicapUtils.TIMEOUT.ms() / 3L;
		lastOutputTime = System.currentTimeMillis();
	}

	public boolean acceptOutput(ProtectedByteArrayBuffer buffer)
	{
		boolean testResult;

		if (!outer.isRunning())
			testResult = true;
		else if (buffer.isEmpty())
		{
			if (System.currentTimeMillis() - lastOutputTime > TIMEOUT)
			{
				outer.running.set(false);
				final ProcessBuilder tmpCommand = command;
				MinicapUtils.logger().e(() -> "No new output from " + ProcessRunner.commandLineOf(tmpCommand) + " running on device#" +
						outer.deviceId + " for at least " + TIMEOUT + "ms");
				testResult = true;
			}
			else
				testResult = false;
		}
		else
		{
			// P is checked first, so a buffer holding both letters counts as portrait.
			if (buffer.contains((byte) 'P'))
			{
				outer.applyOrientation(Orientation.PORTRAIT);
				testResult = false;
			}
			else if (buffer.contains((byte) 'L'))
			{
				outer.applyOrientation(Orientation.LANDSCAPE);
				testResult = false;
			}
			else
			{
				outer.running.set(false);
				testResult = true; // Unrecognized output
			}

			// Restarts the silence clock and drops the bytes already read, so the next call sees
			// only new output.
			if (!testResult)
			{
				lastOutputTime = System.currentTimeMillis();
				buffer.markDiscarded();
			}
		}

		return testResult;
	}

	@Override
	public boolean test(ProtectedByteArrayBuffer buffer)
	{
		return acceptOutput(buffer);
	}
	
}
