/*
 * Callback for iOS devices being connected and disconnected.
 */
package com.torlelin.device;

import com.torlelin.image.agent.iphone.devices.IosDevice;

public interface IosDeviceListener {

	void deviceConnected(IosDevice device);

	void deviceDisconnected(IosDevice device);
}
