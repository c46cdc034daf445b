/*
 * Runs the unauthorized-device check of the connecting task's listener on its own thread, so the
 * adb process it starts does not hold up the single executor.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

final class DeviceInitThread extends Thread {
	
	private DeviceConnectTask owner;
	private IDevice device;
	
	DeviceInitThread(DeviceConnectTask owner, String threadName, IDevice device){
		super(threadName);
		this.owner = owner;
		this.device = device;
	}

    @Override
    public final void run() {
        owner.owner.checkUnauthorized(device);
    }
}
