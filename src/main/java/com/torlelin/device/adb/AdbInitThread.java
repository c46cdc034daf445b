/*
 * Thread that runs the unauthorized check of its task's listener for one device, so
 * DeviceConnectTask does not wait on adb.
 */
package com.torlelin.device.adb;

import com.android.ddmlib.IDevice;

class AdbInitThread extends Thread {
	final IDevice device;
	final DeviceConnectTask task;

	AdbInitThread(DeviceConnectTask task, String name, IDevice device) {
		super(name);
		this.task = task;
		this.device = device;
	}

	@Override
	public void run() {
		task.listener.checkUnauthorized(device);
	}
}
