/*
 * Thread that opens or reuses the local bridge through the already-set manager instance.
 */
package com.torlelin.device.adb;

final class InitBridgeThread extends Thread {
	InitBridgeThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		AdbBridgeManager.instance.getLocalBridge();
	}
}
