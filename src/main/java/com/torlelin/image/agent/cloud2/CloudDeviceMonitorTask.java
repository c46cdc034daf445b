/*
 * Runnable wrapper that calls monitor on the given CloudDeviceMonitor.
 */
package com.torlelin.image.agent.cloud2;

public final class CloudDeviceMonitorTask implements Runnable {

	private CloudDeviceMonitor monitor;

	public CloudDeviceMonitorTask(CloudDeviceMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void run() {
		monitor.monitor();
	}
}
