/*
 * Wraps one shell command for the owner's device as a Runnable, so it can run on its own thread
 * while output streams to the given receiver. Failures are logged and rethrown as
 * RuntimeException.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;

import java.io.IOException;

final class ShellCommandTask implements Runnable {

	private String command;
	private IShellOutputReceiver receiver;
	private int timeout;
	private ShellRunner owner;

	ShellCommandTask(final ShellRunner owner, final String command, IShellOutputReceiver receiver, int timeout) {
		this.owner = owner;
		this.command = command;
		this.receiver = receiver;
		this.timeout = timeout;
	}

	@Override
	public final void run() {
		try {
			// Blocks until the command finishes or ddmlib's timeout fires, and the timeout is
			// passed through unchanged.
			owner.device.executeShellCommand(command, receiver, timeout);
		} catch (TimeoutException e) {
			ShellRunner.log.error("Error starting command: " + command, e);
			throw new RuntimeException(e);
		} catch (AdbCommandRejectedException e) {
			ShellRunner.log.error("Error starting command: " + command, e);
			throw new RuntimeException(e);
		} catch (ShellCommandUnresponsiveException e) {
			// an unresponsive monkey server command is ignored
			if(!command.startsWith("monkey --port")) {
				// Other commands are logged at info level rather than error before the task fails.
				ShellRunner.log.info("Error starting command: " + command, e);
				throw new RuntimeException(e);
			}
		} catch (IOException e) {
			ShellRunner.log.error("Error starting command: " + command, e);
			throw new RuntimeException(e);
		}
	}
}
