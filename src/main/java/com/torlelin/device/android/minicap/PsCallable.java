package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapServiceImpl.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import com.torlelin.utils.ProcessRunner;

/**
 * True only when adb shell ps -e exits with 0. Output is discarded.
 */
class PsCallable implements Callable<Boolean> {

	private final String deviceId;

	PsCallable(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public Boolean call() throws InterruptedException {
		String adbPath = ProcessRunner.getInstance().getAdbPath();
		ProcessBuilder pb = new ProcessBuilder(adbPath, "-s", deviceId, "shell", "ps", "-e");
		pb.redirectErrorStream(true);
		try {
			Process p = pb.start();
			// Closing stdin means the shell command never gets input.
			p.getOutputStream().close();
			try (InputStream in = p.getInputStream()) {
				byte[] buf = new byte[8192];
				// Reading the merged output to its end keeps the process from blocking on a full
				// pipe before waitFor.
				while (in.read(buf) != -1) {
					// discard
				}
			}
			return p.waitFor() == 0;
		} catch (IOException e) {
			log.warn(() -> "An I/O exception has occurred while executing: " + ProcessRunner.commandLineOf(pb));
		}
		// An I/O failure while starting or reading the process counts as an unsuccessful check.
		// InterruptedException from waitFor propagates instead.
		return Boolean.FALSE;
	}
}
