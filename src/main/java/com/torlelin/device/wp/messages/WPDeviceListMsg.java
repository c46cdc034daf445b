package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a device list request: the connected devices and emulators.
 */
public class WPDeviceListMsg extends WPGeneralMsg {
	@SerializedName(value = "devices", alternate = { "Devices" })
	private WPDeviceMsg[] devices;

	public WPDeviceMsg[] getDevices() {
		return devices;
	}

	public void setDevices(WPDeviceMsg[] devices) {
		this.devices = devices;
	}
}
