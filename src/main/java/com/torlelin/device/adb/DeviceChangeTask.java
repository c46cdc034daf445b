/*
 * Runs on the manager's scheduler for one ddmlib change event. It reports the device to status
 * listeners, with the listener's address, only when it is online and already has its release
 * version property. Then it logs the change; any error is logged rather than thrown.
 */
package com.torlelin.device.adb;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.AndroidDevice2;

import org.python.jline.internal.Log;

class DeviceChangeTask implements Runnable {
	final IDevice device;
	final DeviceListener listener;

	DeviceChangeTask(DeviceListener listener, IDevice device) {
		this.listener = listener;
		this.device = device;
	}

	@Override
	public void run() {
		try {
			// A null device is ignored.
			if (device == null) {
				return;
			}
			// An online device whose release version is not yet known is not reported by this
			// event.
			if (device.isOnline() && (device.getProperty(AndroidProp.VERSION_RELEASE.get()) != null)) {
				AdbBridgeManager.instance.notifyDeviceStatus(new AndroidDevice2(device), listener.address);
			}
			AdbBridgeManager._log.debug("Change: " + device.getSerialNumber() + " online: " + device.isOnline());
		} catch (Throwable e) {
			Log.error("Failed to set status on deviceConnected", e);
		}
	}
}
