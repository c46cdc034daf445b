package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceConfig;

/**
 * Creates and resets per-device orientation sources; used through DeviceDisplayRegistry.
 */
interface DisplayProvider {
	OrientationSource connect(String deviceId, DeviceConfig config, DisplayConfig displayConfig, IDevice iDevice);
	OrientationSource connectDefault(String deviceId);
	void resetAll();
}
