/*
 * Passes cloud server reservation and release events for Android devices to the owning manager.
 * Other device types are ignored, and server added or removed events do nothing.
 */
package com.torlelin.device.adb;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloudserver.CloudServerListener;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;

class CloudListener implements CloudServerListener {

	/**
	 * The manager whose onDeviceReserved and onDeviceReleased receive the events.
	 */
	final AdbBridgeManager owner;

	CloudListener(AdbBridgeManager owner) {
		this.owner = owner;
	}

    @Override
	public void cloudServerAdded(String agentHost, CloudServerLogic logic) {
	}

    @Override
	public void cloudServerRemoved(String agentHost, CloudServerLogic logic) {
	}

    @Override
	public void cloudServerDeviceReserved(DeviceInfoImpl deviceInfo) {
        if (deviceInfo.getDeviceType().equals(DeviceType.ANDROID)) {
			owner.onDeviceReserved(deviceInfo);
		}
	}

    @Override
	public void cloudServerDeviceReleased(DeviceInfoImpl deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.ANDROID)) {
            owner.onDeviceReleased(deviceInfo);
		}
	}
}
