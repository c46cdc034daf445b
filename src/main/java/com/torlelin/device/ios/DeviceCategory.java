package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;

/**
 * Gives the device with the given serial number. It is looked up on every call, so the result can
 * change or be null; ImageRateController.get checks for null.
 */
class DeviceCategory implements DeviceSource {
	final ImageRateController owner;
	final String deviceId;

	DeviceCategory(ImageRateController owner, String deviceId) {
		this.owner = owner;
		this.deviceId = deviceId;
	}

	@Override
	public Device getDevice() {
		return DeviceManager.getInstance().getDeviceBySerialNumber(deviceId);
	}
}
