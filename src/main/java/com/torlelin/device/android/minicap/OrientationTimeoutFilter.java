/*
 * Long-running acceptor for the orientation monitor script. Lines starting with P or L dispatch
 * PORTRAIT or LANDSCAPE, and returning true ends the wait in resumeMonitor.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.ScreenOrientation;
import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

class OrientationTimeoutFilter implements Predicate<ProtectedByteArrayBuffer> {

	private final long timeoutMs;
	private long lastOutputMs;
	final ShellOrientationPoller owner;
	final ProcessBuilder builder;
	OrientationTimeoutFilter(ShellOrientationPoller owner, ProcessBuilder builder) {
		this.owner = owner;
		this.builder = builder;
		// Silence is tolerated for a third of the device timeout; for example, 9000 ms gives 3000
		// ms.
		timeoutMs = owner.device.timeout.toMillis() / 3;
		lastOutputMs = System.currentTimeMillis();
	}

	@Override
	public boolean test(ProtectedByteArrayBuffer line) {
		if (!owner.isRunning()) {
			return true;
		}
		// An empty line only checks the silence time; once it exceeds timeoutMs, running is
		// cleared and the wait ends.
		if (line.isEmpty()) {
			if (System.currentTimeMillis() - lastOutputMs > timeoutMs) {
				owner.running.set(false);
				log.severe(() -> "No new output from " + adb.commandLineOf(this.builder)
					+ " running on device#" + owner.device.deviceId + " for at least " + timeoutMs + "ms");
				return true;
			}
		} else {
			if (line.startsWith((byte) 'P')) {
				owner.dispatchOrientation(ScreenOrientation.PORTRAIT);
			} else if (line.startsWith((byte) 'L')) {
				owner.dispatchOrientation(ScreenOrientation.LANDSCAPE);
			} else {
				// Any other line is treated as bad output: running is cleared and the wait ends,
				// after which resumeMonitor restarts the script unless stopped.
				owner.running.set(false);
				return true;
			}
			lastOutputMs = System.currentTimeMillis();
			line.markDiscarded();
		}
		return false;
	}
}
