package com.torlelin.device;

import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;

/**
 * Runs IosDeviceManager initialization on a separate named thread, so the starter does not wait
 * for it.
 */
final class IosBridgeStarter extends Thread {
	IosBridgeStarter(String name) {
		super(name);
	}

	@Override
	public final void run() {
		// only touches the singleton so that it gets initialized
		IosDeviceManager.getInstance();
	}
}
