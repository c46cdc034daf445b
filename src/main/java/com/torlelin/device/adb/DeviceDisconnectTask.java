/*
 * Handles a ddmlib disconnect event on the scheduler by wrapping the device and passing it to the
 * manager's notifyDeviceRemoved, which calls onStopped on each status listener. Errors are logged.
 */
package com.torlelin.device.adb;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDevice2;

import org.python.jline.internal.Log;

class DeviceDisconnectTask implements Runnable {
	final IDevice device;

	final DeviceListener listener;

	DeviceDisconnectTask(DeviceListener listener, IDevice device) {
		this.listener = listener;
		this.device = device;
	}

	@Override
	public void run() {
		try {
			AdbBridgeManager._log.debug("Disconnect: " + device.getSerialNumber());
			AdbBridgeManager.instance.notifyDeviceRemoved(new AndroidDevice2(device));
		} catch (Throwable e) {
			Log.error("Failed to set status on deviceConnected", e);
		}
	}
}
