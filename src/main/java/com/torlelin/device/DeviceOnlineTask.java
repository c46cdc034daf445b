/*
 * Handles a ddmlib device change on the executor thread. Registry listeners get onDeviceChanged
 * only when the device is online and its ro.build.version.release property is not null; otherwise
 * only the log line is written. A null device is ignored and throwables are logged.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

import org.python.jline.internal.Log;

final class DeviceOnlineTask implements Runnable {
	
	private DeviceChangeListener owner;
	private IDevice device;
	
	DeviceOnlineTask(DeviceChangeListener owner, IDevice device){
		this.owner = owner;
		this.device = device;
	}
	
	@Override
	public final void run() {
        try {
            if (device == null) {
                return;
            }
            if (device.isOnline() && device.getProperty("ro.build.version.release") != null) {
                for (DeviceListener3 listener : DeviceRegistry.deviceBridges) {
                    listener.onDeviceChanged(device, owner.host);
                }

            }

            AdbBridgeManager._log.debug("Change: " + device.getSerialNumber() + " online: " + device.isOnline());
        } catch (Throwable t) {
            Log.error("Failed to set status on deviceConnected", t);
        }
    }
}
