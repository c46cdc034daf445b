package com.torlelin.device;

/**
 * Represents the different capabilities of a device
 * 
 */
public enum DeviceCapability {
	/**
	 * The device is capable to mock location
	 */
	LOCATION
}
