package com.torlelin.device.android;

import com.torlelin.utils.Waiter;

import org.apache.log4j.Logger;

/**
 * Waits for the on-device UI automator started with the given id: the automator writes its id to
 * the device log (tag "Auto") once it is up. The thread ends when the id is seen, after 30 seconds,
 * or when it is interrupted.
 */
public class AutomatorSync extends Thread {
	private static Logger _log = Logger.getLogger(AutomatorSync.class);
	private static final long TIMEOUT_MS = 30000L;

	private final ShellExecutor shell;
	private final String id;

	public AutomatorSync(ShellExecutor shell, String id) {
		this.shell = shell;
		this.id = id;
		setDaemon(true);
		setName("UIAutomator sync " + id);
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		while (!isInterrupted() && System.currentTimeMillis() - start < TIMEOUT_MS) {
			String log = shell.run("shell", "logcat", "-d", "-s", "Auto");
			if (log != null && log.contains(id)) {
				_log.debug("automator " + id + " is up");
				return;
			}
			Waiter.sleep(1000);
		}
		_log.warn("automator " + id + " did not report within " + TIMEOUT_MS + " ms");
	}
}
