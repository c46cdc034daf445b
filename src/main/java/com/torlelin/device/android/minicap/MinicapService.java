/*
 * Hands out one client per device ID, creating it when the device details are given; perish shuts
 * the service down.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;

interface MinicapService {
	DeviceClient getClient(String deviceId, StepReporter deviceOptions, MinicapConfig minicapConfig, IDevice iDevice);
	DeviceClient getClient(String deviceId);
	void perish();
}
