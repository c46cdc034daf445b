/*
 * Handles a ddmlib connect event on the scheduler. For an online device it starts an AdbInitThread
 * to check authorization, notifies status listeners with the listener's address, and asks for a
 * throttled port forward. Offline devices are only logged.
 */
package com.torlelin.device.adb;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDevice2;

import org.python.jline.internal.Log;

class DeviceConnectTask implements Runnable {
	final IDevice device;
	final DeviceListener listener;

	DeviceConnectTask(DeviceListener listener, IDevice device) {
		this.listener = listener;
		this.device = device;
	}

	@Override
	public void run() {
		AdbBridgeManager._log.debug("Connect: " + device.getSerialNumber() + " online: " + device.isOnline());

		if (device.isOnline()) {
			try {
				final IDevice device = this.device;
				Thread t = new AdbInitThread(this, "Init ADB Bridge", device);
				// Started without a join, so the adb check does not hold up the scheduler thread.
				t.start();
				AdbBridgeManager.instance.notifyDeviceStatus(new AndroidDevice2(this.device),
						listener.address);
				AdbBridgeManager.getInstance().forwardPorts(-1);
			} catch (Throwable e) {
				Log.error("Failed to set status on deviceConnected", e);
			}
		}
	}
}
