/*
 * Tracks device orientation in one of two ways, chosen anew by each launchMonitor call. If the
 * display-size script answers, a MonitorPollTask runs it every 250 ms. Otherwise the monitor
 * script is started through adb, and MonitorHeaderFilter captures its header, whose group 1 is
 * kept for killing the script later. runMonitor then feeds the script's output to
 * MonitorOutputPredicate. isRunning needs both the shared running flag and the base flag, but
 * restarts check only the base flag, so a failed monitor is relaunched until requestStop.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.client.MinicapClientManager;
import com.torlelin.device.android.minicap.client.MinicapPattern;
import com.torlelin.device.android.minicap.client.MinicapUtils;
import com.torlelin.device.android.minicap.client.ProcessKiller;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

public class MonitoringOrientationPoller extends DisplaySizeResolver
{
	private final static byte portraitMarker = (byte) 'P';
	private final static byte landscapeMarker = (byte) 'L';

	private final static String scriptName = "monitor_orientation.sh";

	private final static String intervalText = "0.250";
	/**
	 * 0.250 s becomes 250 ms, and the same text is the script's first argument, so both rates stay
	 * in step.
	 */
	private final long interval = (long)Math.round(Double.parseDouble(intervalText) * 1000);
	private final Duration readTimeout = Duration.ms(50);

	private final String deviceSerial;

	final AtomicBoolean running = new AtomicBoolean(false);


	public MonitoringOrientationPoller(ProcessBuilder pollCommand,
			String scriptsDir, String initialDimensions, Orientation initialOrientation, int pId, AndroidDeviceControl device,
			String serial, IMinicapClientCustomization customization)
	{
		super(pollCommand, scriptsDir, initialDimensions, initialOrientation, serial, device, customization);

		// Holds the scripts directory, which startMonitor uses as the prefix of the monitor script
		// path.
		deviceSerial = scriptsDir;

		// The process id text becomes the thread-name tag, and a failed start stops the poller at
		// once.
		if (!startMonitor(Integer.toString(pId)))
			requestStop();
	}

	@Override
	protected String getClassName()
	{
		return "MinicapOrientationPollerMonitoring";
	}

	@Override
	public boolean isRunning()
	{
		return running.get() && super.isRunning();
	}

	// runs the display size script on the device
	final Pair<String, Orientation> readOrientation(boolean executeMonitor)
	{
		// Only the polling reads set LOG_LEVEL=DEBUG, and the probe in launchMonitor runs the
		// script plainly. For both callers a null result means the read failed.
		String[] cmd = executeMonitor ? new String[] { "LOG_LEVEL=DEBUG", "sh", "-f", displaySizeScriptPath } : 
			new String[] { "sh", "-f", displaySizeScriptPath };
			
		final String progressMsg = MinicapUtils.runShell(androidDevice, cmd);
		
		return parseDisplaySize(progressMsg);
	}

	//=======================
	// Methods of BaseOrientationPoller to override
	@Override
	protected BaseOrientationPoller startPolling()
	{
		return startMonitor("?") ? this : null;
	}

	private boolean startMonitor(final String tag)
	{
		ProcessBuilder command = shellCommandWithPath(deviceSerial, "/" + scriptName);
		command.command().add(intervalText);

		Pair<String, Orientation> size = getInitialSetting();
		if (size != null)
			command.command().add("init=" + size.getLeft());

		return launchMonitor(command, true, tag, 0);
	}
	
	final boolean launchMonitor(final ProcessBuilder command, boolean newThread, final String tag, final int attempt)
	{
		// For the tag ? at attempt 2 the name ends in #?.2, and attempt 0 adds no suffix.
		final StringBuilder name = new StringBuilder("Orientaion poller of ");
		name.append(deviceId).append('#').append(tag);
		if (attempt > 0)
			name.append('.').append(attempt);

		// The device handle is refreshed from MinicapClientManager before every launch, restarts
		// included.
		androidDevice = MinicapClientManager.getInstance().getClientDevice(deviceId, androidDevice);

		final boolean success;

		if (readOrientation(false) != null)
		{
			// The display size script works: poll it periodically
			running.set(true);
			BackgroundExecutor.getInstance().scheduleNamedRepeating("UiAutomator_" + name, new MonitorPollTask(this, command, tag, attempt), interval,
					interval, TimeUnit.MILLISECONDS);
			success = true;
		}
		else
		{
			AtomicReference<String>	resultRef = new AtomicReference<>(null);

			ProcessExecution proc = new ProcessExecution();
			proc.setAcceptor(new MonitorHeaderFilter(this, resultRef));
			
			MinicapUtils.SHELL.executeAsync(command, StreamSelection.BOTH, proc);
			final ExecutionResult eRes = proc.waitForResult(Duration.ms(10), MinicapUtils.TIMEOUT);
			final String pRes = resultRef.get();

			// Success needs an accepted header and a non-null group 1 from it, and anything else
			// counts as failure.
			if (eRes.getState() == ResultState.ACCEPTED && pRes != null)
			{
				Matcher m = MinicapPattern.MONITOR_ORIENTATION_BEGINNING.getPattern().matcher(pRes);

				String n;
				if (m.find() && (n = m.group(1)) != null)
				{
					running.set(true);
					success = true;

					// Restarts from runMonitor pass newThread too, so reading loops do not nest on
					// one stack.
					if (newThread)
						BackgroundExecutor.getInstance().submitNamedTask(name.toString(), () -> runMonitor(command, proc, n, tag, attempt));
					else // Execute script on the calling thread!
					{
						Thread.currentThread().setName(name.toString());
						runMonitor(command, proc, n, tag, attempt);
					}
				}
				else
					success = false;
			}
			else
				success = false;
			// The started process is terminated whenever the header check failed, since nothing
			// will read from it.
			if (!success)
				proc.terminate();
		}

		return success;
	}

	
	// Reads the monitor's output until it stops, kills the script and restarts it while the poller is still running
	private void runMonitor(ProcessBuilder command, ProcessExecution execution, String n, String tag, int attempt)
	{
		// Swapping the acceptor keeps reading the same process. With a 365-day limit, the wait
		// ends through MonitorOutputPredicate returning true.
		execution.setAcceptor(new MonitorOutputPredicate(this, command));
		execution.waitForResult(readTimeout, Duration.day(365));
		ProcessKiller.killProcess(n, deviceId, MinicapUtils.TIMEOUT, "monitor_orientation.sh", androidDevice);
		// Only the base flag is checked, because the predicate may already have cleared running.
		if (super.isRunning())
		{
			launchMonitor(command, true, tag, attempt + 1);
		}
		else
			execution.terminate();
	}

	
	/**
	 * Lets MonitorPollTask check the base stop flag alone, without the running flag that isRunning
	 * adds.
	 */
	boolean isBaseRunning()
	{
		return super.isRunning();
	}
}
