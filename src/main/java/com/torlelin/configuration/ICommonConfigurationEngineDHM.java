package com.torlelin.configuration;

import com.torlelin.device.DeviceInfoInterface;

/**
 * Settings that a product hands to the device code through its configuration engine.
 */
public interface ICommonConfigurationEngineDHM {
	/**
	 * Whether to connect to a runner that is already running on the device; null when the device
	 * has no preference.
	 */
	Boolean shouldConnectToRunningPaltielX(DeviceInfoInterface deviceInfo);

	boolean shouldMinicapListenToUiAutomatorOrientation();
}
