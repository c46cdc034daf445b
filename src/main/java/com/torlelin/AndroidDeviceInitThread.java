package com.torlelin;

import com.torlelin.device.adb.AdbBridgeManager;

/**
 * Starts the Android side of the agent: the first call to the adb bridge manager sets up the local
 * adb bridge, which may take a while, so it runs on its own thread.
 */
class AndroidDeviceInitThread extends Thread {

	AndroidDeviceInitThread(DeviceManager deviceManager, String name) {
		super(name);
	}

	@Override
	public void run() {
		AdbBridgeManager.getInstance();
	}
}
