/*
 * Ends the active debug session when the device under debug leaves the Ready and Open states.
 * Other registry events are ignored.
 */
package com.torlelin.device.adbbridge;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceListener2;
import com.torlelin.device.DeviceStatus;

final class DeviceStateListener implements DeviceListener2 {
	
	@Override
	public final void onDeviceStatusChanged(AbstractDevice device, DeviceStatus status) {
		
		// Ignores the status argument and reads the device's current state through isDeviceReady.
		if (DebugManager.getInstance().isCurrentDevice(device) && DebugManager.isDeviceReady(device) == false) {
			DebugManager.getInstance().stopBridge();
		}
	}

	@Override
	public final void onRefresh() {
		
	}

	@Override
	public final void onDeviceAdded(AbstractDevice device) {
		
	}

	@Override
	public final void onDeviceRemoved(AbstractDevice device) {
		
	}	
}
