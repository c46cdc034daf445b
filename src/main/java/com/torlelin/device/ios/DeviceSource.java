package com.torlelin.device.ios;

import com.torlelin.device.Device;

/**
 * Gives the device that an iOS component currently works for; may be null while the device is not
 * known.
 */
interface DeviceSource {

	Device getDevice();
}
