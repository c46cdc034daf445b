/*
 * Polls orientation on a fixed period by running itself as a repeating task, using one of two
 * sources. parseDisplaySize reads displaysize.sh output. When that output has one current-size
 * value and exactly one DISPLAY_SIZE match, sizeFromDumpsys turns on and each poll compares the
 * current size with the reference in screenSizeRef. Otherwise each poll runs pollCommand and maps
 * the rotation angle. The constructor reads the size first, because that read picks the source and
 * sets the reference for later polls.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.client.MinicapPattern;
import com.torlelin.device.android.minicap.client.MinicapUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

public final class OldOrientationPoller extends BaseOrientationPoller implements Runnable
{
	private final long				pollingPeriodMs;

	private final ProcessBuilder	pollCommand;
	/**
	 * Reference size that parseOrientation compares against. It is set on the first DISPLAY_SIZE
	 * confirmation and on every successful width-and-height parse.
	 */
	private final AtomicReference<String> screenSizeRef = new AtomicReference<>(null);
	/**
	 * Never reset in this class, so the source chosen by the first qualifying output holds for the
	 * poller's life.
	 */
	private final AtomicBoolean sizeFromDumpsys = new AtomicBoolean(false);

	private final String		displaySizeScriptPath;

	private final AndroidDeviceControl	deviceShell;

	OldOrientationPoller(ProcessBuilder pollCommand,
			String scriptsDir, String initialDimensions, Orientation initialOrientation, AndroidDeviceControl deviceShell,
			String serial, IMinicapClientCustomization customization)
	{
		super(initialDimensions, initialOrientation, serial);

		pollingPeriodMs = customization.getOrientationPollingPeriod().ms();
		
		this.pollCommand = pollCommand;
		displaySizeScriptPath = scriptsDir + "/displaysize.sh";

		this.deviceShell = deviceShell;

		String dim = readDisplaySize();
		// Size-based detection falls back to pollCommand when either size is missing.
		Orientation orientation = sizeFromDumpsys.get() ? parseOrientation(dim) : detectOrientation(pollCommand);

		// The base constructor already recorded given dimensions. Here a null dim still sets the
		// orientation, but getInitialSetting stays null because the size is missing.
		if (initialDimensions == null)
			setInitialOrientation(Pair.of(dim, orientation));
	}


	@Override
	public void run()
	{
		if (!isRunning())
			throw new InternalException(null, "Stopped by method setStopped()", "STOP_BY_USER");

		Orientation newValue;

		if (sizeFromDumpsys.get())
		{
			String currentSize = readDisplaySize();

			newValue = parseOrientation(currentSize);
		}
		else
			newValue = detectOrientation(pollCommand);

		// A failed read yields null, which applyOrientation ignores, so the previous orientation
		// stays.
		applyOrientation(newValue);
	}

	private Orientation parseOrientation(String currentSize)
	{
		// With a reference of 1080x1920, a current 1080x1920 gives PORTRAIT, and any other string,
		// such as 1920x1080, gives LANDSCAPE.
		if (currentSize == null || screenSizeRef.get() == null)
		{
			MinicapUtils.logger().info(() -> "Could not read the current display size of device " + deviceId);
			return detectOrientation(pollCommand);
		}
		else
			return screenSizeRef.get().contentEquals(currentSize) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
	}

	@Override
	public String getScreenSize()
	{
		// The initial size wins, then a fresh read in size mode, then the reference size converted
		// for landscape.
		Pair<String,Orientation> initialSetting = getInitialSetting();
		if (initialSetting != null)
			return initialSetting.getLeft();

		if (sizeFromDumpsys.get())
			return readDisplaySize();

		String dim = screenSizeRef.get();
		if (dim != null && getScreenInfo() == Orientation.LANDSCAPE)
			dim = MinicapUtils.parseScreenSize(dim);

		return dim;
	}

	@Override
	public BaseOrientationPoller startPolling()
	{
		return schedulePolling(); 
	}

	private BaseOrientationPoller schedulePolling()
	{
		// The first run comes one full period after scheduling.
		BackgroundExecutor.getInstance().scheduleNamedRepeating("MinicapOrientationPoller for device#" + deviceId, this, pollingPeriodMs, pollingPeriodMs, TimeUnit.MILLISECONDS);
		return this;
	}

	private Orientation detectOrientation(ProcessBuilder pollCommand)
	{
		try
		{
			ProtectedByteArraySnapshot bytes = MinicapUtils.SHELL.execute(pollCommand, StreamSelection.STDOUT, MinicapUtils.TIMEOUT);

			if (bytes != null && !bytes.isEmpty())
			{
				Matcher m = MinicapPattern.GET_ROTATION.getPattern().matcher(bytes.toString());
				String n;

				// Matches are scanned in order, returning at the first known angle: 0 and 180 give
				// PORTRAIT, 90 and 270 give LANDSCAPE. Unknown angles are logged and skipped, and
				// a match without group 1 ends the scan. Empty output, no known angle or any
				// exception gives null.
				while (m.find() && (n = m.group(1)) != null)
				{
					if ("0".equals(n))
						return Orientation.PORTRAIT;
					else if ("90".equals(n))
						return Orientation.LANDSCAPE;
					else if ("180".equals(n))
					{
						MinicapUtils.logger().d(() -> "Minicap returned orientation = 180 for device=" + deviceId + ", which is topsitorvy portrait. However, we consider it as a plain portrait.");
						return Orientation.PORTRAIT;
					}
					else if ("270".equals(n))
					{
						MinicapUtils.logger().d(() -> "Minicap returned orientation = 270 for device=" + deviceId + ", which is right landscape. However, we consider it as a plain landscape.");
						return Orientation.LANDSCAPE;
					}
					else
						MinicapUtils.logger().error("Minicap returned an unknown orientation = ", n, " for device=", deviceId); 
				}

			}
		}
		catch (Exception err)
		{
			final ProcessBuilder tmpCommand = pollCommand;
			MinicapUtils.logger().e(() -> "An error occurred while executing " + ProcessRunner.commandLineOf(tmpCommand), err);
		}

		return null;
	}

	private String readDisplaySize()
	{
		// The direct shell run comes first. adb with DisplaySizeFilter is the fallback when the
		// direct run yields no output or no size.
		String output = MinicapUtils.runShell(deviceShell, "sh", "-f", displaySizeScriptPath);

		String result;

		if (output != null)
		{
			result = parseDisplaySize(output, true);
			if (result != null)
				return result;
		}

		// Fall back to running the script through adb and waiting for its output
		ProcessBuilder command = shellCommand(displaySizeScriptPath);

		AtomicReference<String>	resultRef	= new AtomicReference<>(null);

		ProcessExecution proc = new ProcessExecution();
		proc.setAcceptor(new DisplaySizeFilter(this, resultRef));

		MinicapUtils.SHELL.executeAsync(command, StreamSelection.STDOUT, proc);
		final ExecutionResult eRes = proc.waitForResult(Duration.sec(1), MinicapUtils.TIMEOUT);
		// Cleared after the wait so the filter no longer parses this process's output.
		proc.setAcceptor(null);

		// ACCEPTED means the filter captured a size. END_OF_OUTPUT means the script ended without
		// the filter accepting, so the whole output is parsed again with warnings on.
		if (eRes.getState() == ResultState.ACCEPTED)
			result = resultRef.get();
		else if (eRes.getState() == ResultState.END_OF_OUTPUT)
			result = parseDisplaySize(eRes.result.toString(), true);
		else
		{
			if (eRes.getState() == ResultState.EXCEPTION)
				MinicapUtils.logger().e(() -> "Failed to retrieve dumpsys of window from device "
						+ deviceId, (Exception) eRes.result);
			else
				MinicapUtils.logger().f(() -> "Retrieving the screen size of device " + deviceId + " has not yielded a result within " + MinicapUtils.TIMEOUT);
			result = null;
		}

		return result;
	}
	
	/**
	 * Returns the test, so DisplaySizeFilter uses one call both to store the result and as its
	 * predicate answer.
	 */
	final boolean runIf(boolean test, Runnable job)
	{
		if (test)
			job.run();
		return test;
	}

	final String parseDisplaySize(String output, boolean warnOnMissing)
	{
		String result;

		// A current-size value is preferred. Width and height keys are the fallback, joined so
		// that width 1080 and height 1920 give 1080x1920. More than one distinct width or height
		// gives null.
		Set<String>	values = grepValues(MinicapPattern.CUR_DISPLAY_SIZE, output);
		if (values.isEmpty())
		{
			values = grepValues(MinicapPattern.DISPLAY_WIDTH, output);
			Set<String> heights = grepValues(MinicapPattern.DISPLAY_HEIGHT, output);
			if (!values.isEmpty() && !heights.isEmpty())
			{
				if (values.size() == 1 && heights.size() == 1)
				{
					String w = joinValues(values), h = joinValues(heights);
					result = w + 'x' + h;
				}
				else
				{
					MinicapUtils.logger().f(() -> "There are numerous matches for display " + MinicapPattern.DISPLAY_WIDTH.getPattern().pattern()
							+ " or/and " + MinicapPattern.DISPLAY_HEIGHT.getPattern().pattern() + " in: " + output);
					result = null;
				}
			}
			else
			{
				if (warnOnMissing)
					MinicapUtils.logger().f(() -> "Could not retrieve the display size of device " + deviceId + " from dumpsys: '" + output + '\'');
				result = null;
			}

			if (result != null)
				screenSizeRef.set(result);
		}
		else
		{
			result = joinValues(values);

			values = grepValues(MinicapPattern.DISPLAY_SIZE, output);
			if (values.isEmpty())
				MinicapUtils.logger().warn("There is no entry of " + MinicapPattern.DISPLAY_SIZE.getPattern().pattern() + " in: " + output);
			else if (values.size() == 1)
			{
				// getAndSet makes only the first confirmation switch the source and store the
				// reference. Later calls still return the current size.
				if (!sizeFromDumpsys.getAndSet(true))
					screenSizeRef.set(result);
			}
			else
				MinicapUtils.logger().f(() -> "There are numerous matches for " + MinicapPattern.DISPLAY_SIZE.getPattern().pattern() + " in: " + output);
		}

		return result;
	}


	@Override
	protected String getClassName()
	{
		return "MinicapOrientationPollerOld";
	}

}
