/*
 * Device source that returns the device given at construction on every call, with no lookup.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;

class FixedDeviceSource implements DeviceSource {
	final Device device;
	final ImageRateController owner;
	FixedDeviceSource(ImageRateController imageRateController, Device device) {
		owner = imageRateController;
		this.device = device;
	}

	@Override
	public Device getDevice() {
		return device;
	}

}
