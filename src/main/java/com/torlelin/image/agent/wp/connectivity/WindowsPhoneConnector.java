package com.torlelin.image.agent.wp.connectivity;

import org.apache.log4j.Logger;

/**
 * Keeps the status of the local Windows Phone devices current: every 10 s it runs the
 * connectivity check (USB enumeration and the device list with IPs). A daemon thread, started by
 * the device manager when Windows Phone devices are licensed.
 */
public final class WindowsPhoneConnector extends Thread {
	private static final Logger _log = Logger.getLogger(WindowsPhoneConnector.class);
	private static final long CHECK_INTERVAL_MILLIS = 10_000L;

	private final ConnectivityCheckTask task = new ConnectivityCheckTask(new DeviceConnectivityChecker());

	public WindowsPhoneConnector() {
		super("Windows Phone Connectivity");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				task.run();
			} catch (RuntimeException e) {
				_log.warn("Windows Phone connectivity check failed", e);
			}
			try {
				Thread.sleep(CHECK_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
