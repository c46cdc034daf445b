package com.torlelin.device.mirror;

import com.torlelin.device.Device;

/**
 * A frame listener that is also told when the device's screen connection comes up or goes down.
 */
public interface ScreenDataListener {

	void onConnectionChange(Device device, boolean connected);
}
