/*
 * Common contract for sources of Android devices, covering device queries, connection state,
 * shutdown and listener registration.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

public interface DeviceProvider {
	public void terminate();

	public void disconnectBridge();

	public AndroidDevice[] getDevices();

	public boolean hasInitialDeviceList();

	public boolean isConnected();

	public String getHost();

	public void addListener(String id);

	public void removeListener(String id);
}
