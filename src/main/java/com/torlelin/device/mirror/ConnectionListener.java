package com.torlelin.device.mirror;

/**
 * Receives each new frame of a device that it is registered for with DeviceEventBus.
 */
public interface ConnectionListener {

	void handleNewScreenData(DeviceScreen screenData);
}
