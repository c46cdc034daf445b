/*
 * Handles a device connection on the executor thread. It starts a DeviceInitThread so that the adb
 * "devices" check runs off the shared executor, and then calls forwardPorts(-1). Any throwable is
 * logged rather than passed to the executor.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

import org.python.jline.internal.Log;

final class DeviceConnectTask implements Runnable {
	
	/**
	 * Package-visible so that DeviceInitThread can reach the listener's checkUnauthorized.
	 */
	final DeviceChangeListener owner;
	private IDevice device;
	
	DeviceConnectTask(DeviceChangeListener owner, IDevice device){
		this.owner = owner;
		this.device = device;
	}
	
	@Override
	public final void run() {
        try {
            AdbBridgeManager._log.debug("Connect: " + device.getSerialNumber() + " online: " + device.isOnline());
            DeviceInitThread initUnauthorizedThread = new DeviceInitThread(this, "Init ADB Bridge", device);
            initUnauthorizedThread.start();

            com.torlelin.device.adb.AdbBridgeManager.getInstance().forwardPorts(-1);

        } catch (Throwable t) {
            Log.error("Failed to set status on deviceConnected", t);
        }
    }
}
