package com.torlelin.device.android;

import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs adb on this machine for one device: the commands are adb arguments, "-s serial" is put
 * before them ("shell", "ls" runs "adb -s serial shell ls"). Returns the standard output, or null
 * when adb fails or does not end within the timeout.
 */
public class MinicapArtifacts implements ShellExecutor {
	private static final long DEFAULT_TIMEOUT_MS = 60 * 1000L;

	private final String serial;
	private final String adbPath;

	public MinicapArtifacts(String serial, String adbPath) {
		this.serial = serial;
		this.adbPath = adbPath;
	}

	@Override
	public String execute(long timeout, ProgressReporter with, String... commands) {
		List<String> command = new ArrayList<>(Arrays.asList(adbPath, "-s", serial));
		command.addAll(Arrays.asList(commands));
		try {
			return ProcessRunner.get().execute(new ProcessBuilder(command), StreamSelection.STDOUT, Duration.ofMillis(timeout)).toString();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String run(String... commands) {
		return runWithTimeout(DEFAULT_TIMEOUT_MS, commands);
	}

	@Override
	public String runWithTimeout(long timeout, String... commands) {
		return execute(timeout, null, commands);
	}
}
