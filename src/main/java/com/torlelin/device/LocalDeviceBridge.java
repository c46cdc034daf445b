/*
 * Implements the device connection over a local ddmlib AndroidDebugBridge created from a given adb
 * executable. Device lists are rebuilt on every call, with each IDevice wrapped in a new
 * AndroidDevice2. Host lookups read the library's static socket address rather than the bridge
 * instance, and the device add and remove callbacks do nothing.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDevice2;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public class LocalDeviceBridge implements DeviceConnection {

	private static Logger _log = Logger.getLogger(LocalDeviceBridge.class);
	AndroidDebugBridge debugBridge;

	public LocalDeviceBridge(File adbFile, boolean force) {
		// The library is initialised before the bridge is created, since createBridge depends on
		// it.
		AndroidDebugBridge.initIfNeeded(false);
		debugBridge = AndroidDebugBridge.createBridge(adbFile.getAbsolutePath(), force);
	}

	@Override
	public void terminate() {
		// Acts on the library's static state; the field check only skips the call when no bridge
		// was created.
		if (debugBridge != null)
			AndroidDebugBridge.terminate();
	}

	@Override
	public void disconnectBridge() {
		if (debugBridge != null)
			AndroidDebugBridge.disconnectBridge();
	}

	@Override
	public AndroidDevice[] getDevices() {
		if (debugBridge == null) {
			return new AndroidDevice[0];
		}
		IDevice devices[] = debugBridge.getDevices();
		// The result keeps the bridge's device order and length.
		AndroidDevice alocalDevices [] = new AndroidDevice[devices.length];
		for (int i = 0; i < devices.length ; i++){
			alocalDevices [i ] = new AndroidDevice2(devices [i]);
		}
		return alocalDevices;
	}

	@Override
	public AndroidDevice getDeviceBySerial(String serial) {

		// Returns a fresh wrapper for the first device whose serial equals the argument, or null
		// when none matches.
		for (IDevice idevice : debugBridge.getDevices()) {
			if (serial.equals(idevice.getSerialNumber()))
				return new AndroidDevice2(idevice);
		}

		return null;
	}

	@Override
	public boolean hasInitialDeviceList() {
		return (debugBridge != null && debugBridge.hasInitialDeviceList());
	}

	@Override
	public boolean isConnected() {
		return (debugBridge != null && debugBridge.isConnected());
	}

	@Override
	public String getHost() {
		InetSocketAddress bridgeAddr = AndroidDebugBridge.getSocketAddress();
		if (bridgeAddr != null) {
			InetAddress addr = bridgeAddr.getAddress();
			return (addr != null) ? addr.getHostAddress() : bridgeAddr.getHostName();
		} else {
			_log.warn("Unable to get local bridge host");
		}
		return null;
	}

	/**
	 * Same lookup as getHost, but static and without the warning.
	 */
	public static String getBridgeAddress() {
		InetSocketAddress bridgeAddr = AndroidDebugBridge.getSocketAddress();
		if (bridgeAddr == null)
			return null;
		InetAddress addr = bridgeAddr.getAddress();
		return (addr != null) ? addr.getHostAddress() : bridgeAddr.getHostName();
	}

	@Override
	public void onDeviceAdded(String deviceSerial) {
	}

	@Override
	public void onDeviceRemoved(String deviceSerial) {
	}

}
