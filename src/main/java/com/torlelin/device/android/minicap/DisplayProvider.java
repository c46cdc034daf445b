/*
 * Backend behind the registry: connect a device with explicit settings, connect with defaults, or
 * reset every connection.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;

interface DisplayProvider {
	OrientationSource connect(String deviceId, StepReporter config, DisplayConfig displayConfig, IDevice iDevice);
	OrientationSource connectDefault(String deviceId);
	void resetAll();
}
