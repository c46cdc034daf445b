/*
 * Supplies Android devices through a local adb server using ddmlib: the constructor starts or
 * reuses a bridge, and every query treats a null bridge as having no devices and no connection.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDevice2;

import java.io.File;

import org.apache.log4j.Logger;

public class AdbDeviceProvider implements DeviceProvider {
	private static Logger _log = Logger.getLogger(AdbDeviceProvider.class);

	AndroidDebugBridge bridge;

	@Override
	public void terminate() {
		if (bridge != null) {
			AndroidDebugBridge.terminate();
		}
	}

	/**
	 * initIfNeeded(false) sets up ddmlib without client support before createBridge runs; when
	 * forceNewBridge is true a new bridge is created even if one is already running.
	 */
	public AdbDeviceProvider(File adb, boolean forceNewBridge) {
		AndroidDebugBridge.initIfNeeded(false);

		bridge = AndroidDebugBridge.createBridge(adb.getAbsolutePath(), forceNewBridge);
	}

	@Override
	public void disconnectBridge() {
		if (bridge != null) {
			AndroidDebugBridge.disconnectBridge();
		}
	}

	@Override
	public AndroidDevice[] getDevices() {
		if (bridge == null) {
			return new AndroidDevice[0];
		}
		// A fresh array is built on each call, and every IDevice is wrapped in an AndroidDevice2.
		IDevice[] devices = bridge.getDevices();
		AndroidDevice[] result = new AndroidDevice[devices.length];
		for (int i = 0; i < devices.length; ++i) {
			result[i] = new AndroidDevice2(devices[i]);
		}
		return result;
	}

	@Override
	public boolean hasInitialDeviceList() {
		return bridge != null && bridge.hasInitialDeviceList();
	}

	@Override
	public boolean isConnected() {
		return bridge != null && bridge.isConnected();
	}

	@Override
	public String getHost() {
		return AndroidDebugBridge.getSocketAddress().getHostName();
	}

	@Override
	public void addListener(String id) {
	}

	@Override
	public void removeListener(String id) {
	}

}
