package com.torlelin.monitor;

/**
 * Told of each new sample a device monitor takes.
 */
public interface MonitorSampleListener {
	void onNewSample(DeviceMonitorSample sample);
}
