/*
 * Contract for a device-type handler: convert raw input into a sample, and start, stop and close
 * monitoring.
 */
package com.torlelin.monitor;

public interface DeviceMonitorHandler {

	DeviceMonitorSample parseSample(Object obj);

	void startMonitoring();
	void stopMonitoring();
	void close();

}
