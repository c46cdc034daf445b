/*
 * Builds the local adb bridge on its own thread; the thread depends on the manager instance having
 * been assigned before start.
 */
package com.torlelin.device;

final class BridgeInitThread extends Thread {
	
	BridgeInitThread(String threadName){
		super(threadName);
	}
	
	@Override
	public final void run() {
		AdbBridgeManager.instance.getOrCreateBridge("127.0.0.1");
	}
}
