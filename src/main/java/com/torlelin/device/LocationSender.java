package com.torlelin.device;

/**
 * The location job of a device (DeviceCapability.LOCATION): sends a mock location to the device
 * and clears it again.
 */
public interface LocationSender extends LocationSource {

	void sendLocation(MockLocation location);

	void clearLocation();
}
