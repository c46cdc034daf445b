/*
 * Registers the manager's status listener through addListenerForStatus. It runs on a thread
 * started by the AdbBridgeManager constructor, so construction does not wait for that call.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud2.CloudServerListener;
import com.torlelin.image.agent.cloud2.CloudServerManager;

final class StatusListenerRegistrar implements Runnable {
	private CloudServerListener statusListener;
	
	StatusListenerRegistrar(AdbBridgeManager owner, CloudServerListener statusListener){
		this.statusListener = statusListener;
	}
	
	@Override
	public final void run() {
		CloudServerManager.getInstance().addListenerForStatus(statusListener);
	}
}
