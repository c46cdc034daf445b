package com.torlelin.configuration;

import com.torlelin.device.DeviceInfoInterface;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;

/**
 * Settings that a product hands to the device code through its configuration engine.
 */
public interface ICommonConfigurationEngineDHM extends IMinicapClientCustomization {
	/**
	 * Whether to connect to a runner that is already running on the device; null when the device
	 * has no preference.
	 */
	Boolean shouldConnectToRunningPaltielX(DeviceInfoInterface deviceInfo);

	boolean shouldMinicapListenToUiAutomatorOrientation();
}
