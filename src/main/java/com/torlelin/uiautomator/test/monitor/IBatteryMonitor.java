package com.torlelin.uiautomator.test.monitor;

/**
 * A battery monitor of one device, run beside the UiAutomator server.
 */
public interface IBatteryMonitor {

	/**
	 * Adds the current battery measurements to data.
	 */
	void probe(MonitorData data);
}
