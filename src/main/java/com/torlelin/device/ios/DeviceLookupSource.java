/*
 * Device source that looks the device up on every call by the stored info's serial number, so each
 * call reflects DeviceManager's current state.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.DeviceManager;

class DeviceLookupSource implements DeviceSource {
	final DeviceInfoImpl device;
	final ImageRateController owner;

	DeviceLookupSource(ImageRateController owner, DeviceInfoImpl deviceId) {
		this.owner = owner;
		this.device = deviceId;
	}
	@Override
	public Device getDevice() {
		return DeviceManager.getInstance().getDeviceBySerialNumber(device.getSerialNumber());
	}

}
