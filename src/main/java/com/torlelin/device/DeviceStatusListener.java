/*
 * Turns cloud server reservation events for Android devices into registry state: a reservation
 * marks the remote device Ready, and a release takes it Offline and may release its bridge. Other
 * device types and server changes are ignored.
 */
package com.torlelin.device;

import com.torlelin.device.DeviceInfoImpl;

import com.torlelin.image.agent.cloud2.CloudServerListener;

final class DeviceStatusListener implements CloudServerListener {
	private AdbBridgeManager owner;
	
	DeviceStatusListener(AdbBridgeManager owner){
		this.owner = owner;
	}
	
	@Override
	public final void onServerChanged() {
	}
	
	@Override
	public final void onDeviceReserved(DeviceInfoImpl deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.ANDROID))
			AdbBridgeManager.markDeviceReady(deviceInfo);
	}
	
	@Override
	public final void onDeviceReleased(DeviceInfoImpl deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.ANDROID))
			AdbBridgeManager.takeDeviceOffline(deviceInfo);
	}
}
