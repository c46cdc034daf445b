/*
 * Polls a device's screen orientation on a fixed delay, using one of two methods. When dumpsys
 * output from displaysize.sh carries a cur= size, that size is compared with the init= size
 * recorded on first sight. Otherwise the orientation command is run and its "rotation" value is
 * mapped. sizeKnown and displaySize are shared by the constructor, the scheduled run,
 * getScreenSize and DumpsysSizeFilter, which calls back into parseDisplaySize and runIf. The
 * constructor reads once to set the initial orientation; polling begins only when startPolling is
 * called.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.ScreenOrientation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

class MinicapOrientationPoller extends OrientationPoller implements Runnable {
	
	private final ProcessBuilder orientationCommand;
	private final ProcessBuilder dumpsysCommand;
	private final AtomicReference<String> displaySize = new AtomicReference<>(null);
	private final AtomicBoolean sizeKnown = new AtomicBoolean(false);
	
	MinicapOrientationPoller(
			MinicapLauncher device,
			ProcessBuilder orientationCommand,
			String scriptDir) {
		super(device);
		this.orientationCommand = orientationCommand;
		dumpsysCommand = shellCommand(scriptDir, "/displaysize.sh");
		String result = readDisplaySize(); // orientation initialized to null by super()
		// readDisplaySize sets sizeKnown on the first cur= match, so the size comparison is used
		// only when dumpsys reports cur=; otherwise the rotation query decides.
		ScreenOrientation initialOrientation = sizeKnown.get() ?
				parseOrientation(result)
				: queryOrientation(orientationCommand);
		orientation.set(initialOrientation);
	}

	@Override
	public void run() {
		// Throws once stopped instead of returning, the same way StopperTask ends its own
		// schedule.
		if (!isRunning()) {
			throw new InternalException(null, "Stopped by method setStopped()", InternalException.STOP_BY_USER);
		}
		// A null reading is ignored by dispatchOrientation, so a failed read keeps the last
		// orientation.
		ScreenOrientation newOrientation = sizeKnown.get() ?
				parseOrientation(readDisplaySize())
				: queryOrientation(orientationCommand);
		dispatchOrientation(newOrientation);
	}
	
	/**
	 * Compares the current size with the reference. For example, with init 1080x1920, a cur of
	 * 1080x1920 gives PORTRAIT and a cur of 1920x1080 gives LANDSCAPE; any difference counts as
	 * landscape.
	 */
	private ScreenOrientation parseOrientation(String curSize) {
		if (curSize == null || displaySize.get() == null) {
			log.info(() -> "Could not read the current display size of device " + device.deviceId);
			return queryOrientation(orientationCommand);
		} else {
			return displaySize.get().contentEquals(curSize) ? ScreenOrientation.PORTRAIT : ScreenOrientation.LANDSCAPE; 
		}
	}
	
	@Override
	public String getScreenSize() {
		// With cur= available the size is read live. Otherwise the stored WxH from
		// DisplayWidth/DisplayHeight is swapped in landscape, so 1080x1920 becomes 1920x1080; a
		// null stored size is returned as is.
		if (sizeKnown.get()) {
			return readDisplaySize();
		} else {
			String displayInit = displaySize.get();
			if (displayInit == null || getOrientation() != ScreenOrientation.LANDSCAPE) {
				return displayInit;
			}
			String[] wh = displayInit.split("x");
			if (wh.length == 2) {
				return wh[1] + 'x' + wh[0];
			} else {
				log.error("size=", displayInit, " is not of format: WWWxHHH");
				return displayInit;
			}
		}
	}

	@Override
	protected OrientationPoller startPolling() {
		return schedulePolling();
	}
	/**
	 * pollIntervalMs, taken from the read timeout, serves as both the initial delay and the gap
	 * between runs.
	 */
	private OrientationPoller schedulePolling() {
		String name = "MinicapOrientationPoller for device#" + device.deviceId;
		BackgroundExecutor.getInstance().scheduleWithFixedDelay(
				name,
				this,
				pollIntervalMs,
				pollIntervalMs,
				TimeUnit.MILLISECONDS
		);
		return this;
	}
	
	/**
	 * Runs the command synchronously and maps the first known rotation: 0 and 180 give PORTRAIT,
	 * 90 and 270 give LANDSCAPE. Unknown values are logged and the search continues. Null means no
	 * output, no known value or an exception.
	 */
	private ScreenOrientation queryOrientation(ProcessBuilder command) {
		try {
			
			ProtectedByteArraySnapshot result = adb.execute(command, StreamSelection.STDOUT, device.timeout);
			if (result == null || result.isEmpty()) {
				return null;
			}
			
			Matcher matcher = DisplayPattern.GET_ROTATION.getPattern().matcher(result.toString());
			while (matcher.find()) {
				String answer = matcher.group(1);
				if (answer == null) {
					break;
				}
				if ("0".equals(answer)) {
					return ScreenOrientation.PORTRAIT;
				}
				if ("90".equals(answer)) {
					return ScreenOrientation.LANDSCAPE;
				}
				if ("180".equals(answer)) {
					log.debug(() -> "Minicap returned orientation = 180 for device="
							+ device.deviceId
							+ ", which is topsitorvy portrait. However, we consider it as a plain portrait.");
					return ScreenOrientation.PORTRAIT;
				} 
				if ("270".equals(answer)) {
					log.debug(() -> "Minicap returned orientation = 270 for device="
							+ device.deviceId
							+ ", which is right landscape. However, we consider it as a plain landscape.");
					return ScreenOrientation.LANDSCAPE;
				}
				log.error("Minicap returned an unknown orientation = ",
						answer,
						" for device=",
						device.deviceId);
			}
			
			return null;
		} catch (Exception e) {
			log.severe(() -> "An error occurred while executing " + adb.commandLineOf(command), e);
			return null;
		}
	}
	
	/**
	 * Runs the size script asynchronously with DumpsysSizeFilter seeing each line. ACCEPTED
	 * returns the size the filter stored. END_OF_OUTPUT parses the whole output once more, this
	 * time warning on failure. Exceptions and timeouts are logged and give null.
	 */
	private String readDisplaySize() {
	
		ProcessBuilder pb = this.dumpsysCommand;
		final AtomicReference<String> lastLine = new AtomicReference<>(null);
		final ProcessExecution task = new ProcessExecution();
		task.setAcceptor(new DumpsysSizeFilter(this, lastLine));
		adb.executeAsync(pb, StreamSelection.STDOUT, task);
		ExecutionResult lastResult = task.waitForResult(Duration.of(1), device.timeout);
		task.setAcceptor(null);
		if (lastResult.getState() == ResultState.ACCEPTED) {
			return lastLine.get();
		}
		if (lastResult.getState() == ResultState.END_OF_OUTPUT) {
			return parseDisplaySize(lastResult.result.toString(), true);
		}
		if (lastResult.getState() == ResultState.EXCEPTION) {
			log.severe(() -> "Failed to retrieve dumpsys of window from device "
					+ device.deviceId,
					(Throwable)lastResult.result);
		} else {
			log.warn(() -> "Retrieving the screen size of device "
					+ device.deviceId
					+ " has not yielded a result within "
					+ device.timeout);
		}
		return null;
	}
	
	/**
	 * Runs the action only when cond holds and returns cond, so the filter can store and report a
	 * match in one expression.
	 */
	boolean runIf(boolean cond, Runnable call) {
		if (cond) {
			call.run();
		}
		return cond;
	}
	
	/**
	 * Prefers cur=WxH. Without it, WxH is built from DisplayWidth and DisplayHeight
	 * (DisplayWidth=1080 and DisplayHeight=1920 give 1080x1920) and stored as the reference on
	 * every such call.
	 */
	final String parseDisplaySize(String dumpsys, boolean setOnFailure) {
		String size = extractMatch(DisplayPattern.CUR_DISPLAY_SIZE, dumpsys);
		if (size == null) {
			String width = extractMatch(DisplayPattern.DISPLAY_WIDTH, dumpsys);
			String height = extractMatch(DisplayPattern.DISPLAY_HEIGHT, dumpsys);
			if (width != null && height != null) {
				size = width + 'x' + height;
			} else if (setOnFailure) {
				log.warn(() -> "Could not retrieve the display size of device "
					+ device.deviceId
					+ " from dumpsys: '"
					+ dumpsys
					+ '\'');
			}
			if (size != null) {
				displaySize.set(size);
			}
		} else if (!sizeKnown.getAndSet(true)) {
			displaySize.set(extractMatch(DisplayPattern.DISPLAY_SIZE, dumpsys));
		}
		return size;
	}
}
