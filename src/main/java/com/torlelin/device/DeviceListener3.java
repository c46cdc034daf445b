/*
 * Callbacks for a device connecting, disconnecting or changing, with a reason string.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

public interface DeviceListener3 {
	void onDeviceDisconnected(IDevice device);
	void onDeviceConnected(IDevice device);	
	void onDeviceChanged(IDevice device, String reason);
}
