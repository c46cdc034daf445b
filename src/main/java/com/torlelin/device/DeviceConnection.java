/*
 * Abstracts a connection to Android devices: listing them, finding one by serial, and reporting
 * connection state and host.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

public interface DeviceConnection {

	void terminate();

	void disconnectBridge();

	AndroidDevice[] getDevices();

	AndroidDevice getDeviceBySerial(String serial);

	boolean hasInitialDeviceList();

	boolean isConnected();

	String getHost();

	void onDeviceAdded(String serialNumber);

	void onDeviceRemoved(String serialNumber);

}
