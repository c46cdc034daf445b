package com.torlelin.device;

/**
 * Takes the raw resource samples (cpu, memory, battery ...) that a device's monitoring source
 * reports.
 */
public interface DeviceMonitorInterface {

	void addRawSample(Object roughSample);
}
