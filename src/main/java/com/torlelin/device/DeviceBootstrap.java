package com.torlelin.device;

import com.torlelin.DeviceManager;
import com.torlelin.image.deviceactions.analyzer.ViewNodeAnalyzer;

/**
 * Starts the device side of the agent once the licence is checked: the Android, Windows Phone and
 * iOS device managers (each on its own thread, see DeviceManager.initDevices), after the screen
 * factories of each device type are registered. Dumps are analyzed with the known class table
 * (ViewNodeAnalyzer, through IosSessionHolder).
 */
public class DeviceBootstrap {

	public static void init() {
		IosSessionHolder.setCurrentDevice(new ViewNodeAnalyzer());
		DeviceTypeRegistry.registerAll();
		DeviceManager.getInstance().initDevices();
	}
}
