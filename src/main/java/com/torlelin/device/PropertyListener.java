/*
 * Receives a device's setting change; newValue is an Integer for integer settings, otherwise the
 * String.
 */
package com.torlelin.device;

public interface PropertyListener {
	void propertyChanged(DeviceInfoImpl device, DeviceSetting property, Object newValue);
}
