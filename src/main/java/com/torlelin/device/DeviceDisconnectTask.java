/*
 * Handles a device disconnection on the executor thread by passing the device and its listener's
 * host to notifyDeviceDisconnected. Any throwable is logged instead of reaching the executor.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

import org.python.jline.internal.Log;

final class DeviceDisconnectTask implements Runnable {
	
	private DeviceChangeListener owner;
	private IDevice device;
	
	DeviceDisconnectTask(DeviceChangeListener owner,IDevice device){
		this.owner = owner;
		this.device = device;
	}
	
	@Override
	public final void run() {
        try {
            AdbBridgeManager._log.debug("Disconnect: " + device.getSerialNumber());
            AdbBridgeManager.notifyDeviceDisconnected(device, owner.host);
        } catch (Throwable t) {
            Log.error("Failed to set status on deviceConnected", t);
        }
    }
}
