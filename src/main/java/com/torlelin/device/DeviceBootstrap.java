package com.torlelin.device;

import com.torlelin.DeviceManager;

/**
 * Starts the device side of the agent once the licence is checked: the Android, Windows Phone and
 * iOS device managers (each on its own thread, see DeviceManager.initDevices).
 */
public class DeviceBootstrap {

	public static void init() {
		DeviceManager.getInstance().initDevices();
	}
}
