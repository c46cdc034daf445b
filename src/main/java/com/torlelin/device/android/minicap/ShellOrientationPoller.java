/*
 * Tracks orientation through a monitor script that streams lines from the device, and keeps a
 * MinicapOrientationPoller as the screen-size fallback. runMonitor starts the script and waits for
 * a first line of "*P" or "*L" to set the initial orientation. resumeMonitor then reads further
 * lines through OrientationTimeoutFilter until silence, bad output or stop, and restarts the
 * script while not stopped. running tells whether the script is alive; isRunning also requires the
 * base's stopped flag to be clear.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.ScreenOrientation;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

class ShellOrientationPoller extends OrientationPoller {

	private final String scriptDir;
	private final MinicapOrientationPoller minicapPoller;
	private final Duration commandTimeout =  Duration.of(50);
	
	ShellOrientationPoller(MinicapLauncher device, ProcessBuilder grepCommand, String scriptDir) {
		super(device);
		this.scriptDir = scriptDir;
		// The monitor starts before sizeCommand and minicapPoller are assigned. On failure the
		// base is stopped; because isRunning also needs running, a later start with a new listener
		// retries through startPolling.
		if (!startMonitor()) {
			stop();
		}
		this.sizeCommand = shellCommand(scriptDir, "/displaysize.sh");
		minicapPoller = new MinicapOrientationPoller(device, grepCommand, scriptDir);
	}

	public MinicapOrientationPoller getMinicapPoller() {
		return minicapPoller;
	}
	
	final AtomicBoolean running = new AtomicBoolean(false);
	@Override
	public boolean isRunning() {
		return running.get() && super.isRunning();
	}
	
	private final ProcessBuilder sizeCommand;
	@Override
	public String getScreenSize() {
		try {
			// Asks the size script for the live cur= size; an IOException or a reply without one
			// falls back to minicapPoller.
			ProtectedByteArraySnapshot res = adb.execute(sizeCommand, StreamSelection.STDOUT, device.timeout);
			if (!res.isEmpty()) {
				String size = extractMatch(DisplayPattern.CUR_DISPLAY_SIZE, res.toString());
				if (!StringUtils.isEmpty(size)) {
					return size;
				}
				log.severe(() -> res + " does not contain " + DisplayPattern.CUR_DISPLAY_SIZE.getPattern().pattern());
			}
		} catch (IOException e) {
			log.severe(() -> adb.commandLineOf(sizeCommand) + " caused an io-exception", e);
		}
		return minicapPoller.getScreenSize();
	}

	@Override
	protected OrientationPoller startPolling() {
		return startMonitor() ? this : null;
	}
	
	private boolean startMonitor() {
		ProcessBuilder pb = shellCommand(scriptDir, "/monitor_orientation.sh");
		pb.command().add("0.250");
		return runMonitor(pb, true);
	}
	
	private boolean runMonitor(ProcessBuilder pb, boolean runAsync) {
		final AtomicReference<String> lastOutput = new AtomicReference<>(null);
		final ProcessExecution task = new ProcessExecution();
		task.setAcceptor(new OrientationLineFilter(this, lastOutput));
		adb.executeAsync(pb, StreamSelection.BOTH, task);// non blocking
		ExecutionResult result = task.waitForResult(Duration.of(10), device.timeout);// result of first line filter
		String output = lastOutput.get();// the first retrieved line
		// Startup needs the first accepted line to start with "*P" or "*L" ("*L" sets LANDSCAPE).
		// Anything else, including a timeout, terminates the script and reports failure.
		if (result.getState() != ResultState.ACCEPTED || output == null || !output.startsWith("*")) {
			task.terminate();
			running.set(false);
			return false;
		}
		if (!output.startsWith("*P") && !output.startsWith("*L")) {
			task.terminate();
			running.set(false);
			return false;
		}
		orientation.set(output.startsWith("*P") ? ScreenOrientation.PORTRAIT : ScreenOrientation.LANDSCAPE);
		running.set(true);
		// The first start hands the reading loop to the executor so the caller is not blocked;
		// restarts hand it over too, so reading loops do not nest on one stack.
		if (runAsync) {
			BackgroundExecutor.getInstance().submit(
					"Orientaion poller of " + device.deviceId,
					() -> resumeMonitor(pb, task)
			);
		} else {
			resumeMonitor(pb, task); 
		}
		return true;
	}
	
	private void resumeMonitor(ProcessBuilder pb, ProcessExecution task) {
		task.setAcceptor(new OrientationTimeoutFilter(this, pb));
		// Waits practically without limit, since the filter ends the wait on silence, bad output
		// or stop.
		task.waitForResult(commandTimeout, Duration.ofDays(365));
		// Checks only the base stopped flag, because the filter may have cleared running; a failed
		// restart leaves running false.
		if (super.isRunning()) {
			runMonitor(pb, true);
		} else {
			task.terminate();
		}
	}

}
