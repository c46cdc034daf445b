/*
 * When run, registers the given listener with the CloudServerManager singleton for status
 * notifications; IosDeviceManager starts it on its own thread.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.image.agent.cloud2.CloudServerListener;
import com.torlelin.image.agent.cloud2.CloudServerManager;

final class DiscoveryRunner implements Runnable {
	
	private CloudServerListener listener;

	DiscoveryRunner(IosDeviceManager iosDeviceManager2, CloudServerListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		CloudServerManager.getInstance().addListenerForStatus(listener);
	}
}
