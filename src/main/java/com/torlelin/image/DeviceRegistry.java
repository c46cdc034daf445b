/*
 * Keeps one lazily created registry that maps a device id to a DeviceController. Ids starting with
 * adb: or ios_app: go to the adb DeviceManager, which finds or creates the device; any other id,
 * null included, gets the Windows desktop device. It also lists device infos from that manager,
 * filtered by status.
 */
package com.torlelin.image;

import com.torlelin.device.Device;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class DeviceRegistry {

	private static Logger _log = Logger.getLogger(DeviceRegistry.class);

	private static DeviceRegistry instance;

	public static DeviceRegistry getInstance() {
		if (instance == null) {
			instance = new DeviceRegistry();
			// The default device is set only when the registry is first created.
			instance.defaultDevice = WindowsDesktopDevice.getInstance();
		}
		return instance;
	}

	private DeviceController defaultDevice = null;

	private DeviceRegistry() {
	}

	public DeviceController getDevice(String deviceId) {
		if (deviceId == null) {
			return defaultDevice;
		}
		
		if (isDeviceUri(deviceId)) {
			return 
					com.torlelin.device.adb.DeviceManager.getInstance()
					        .findOrCreateDevice(deviceId);
		}
		return defaultDevice;
	}
	
	public boolean isDeviceUri(String deviceId) {
		if(deviceId != null){
			String uriS = deviceId.toLowerCase();
			// Case-insensitive prefix check: "ADB:serial" and "ios_app:x" both match, while
			// "usb:x" does not.
			return uriS.startsWith("adb:")|| uriS.startsWith("ios_app:");
		}else{
			return false;
		}
	}
	
	public ArrayList<String> listAvailableDevices(boolean includeOffline) {
		Collection<Device> devices = com.torlelin.device.adb.DeviceManager.getInstance().getDevices();
		ArrayList<String> list = new ArrayList<String>();
		for (Device dp : devices) {
			com.torlelin.device.DeviceStatus state = dp.getState();
			// Open, Ready and Unknown devices are always listed, Offline ones only when
			// includeOffline is set, and every other state is skipped.
			if (state != com.torlelin.device.DeviceStatus.Open 
			 && state != com.torlelin.device.DeviceStatus.Ready
			 && state != com.torlelin.device.DeviceStatus.Unknown) {
				if (!includeOffline) {
					continue;
				}
				if (state != com.torlelin.device.DeviceStatus.Offline) {
					continue;
				}
			}
			list.add(dp.getDeviceInfo().toString());
		}
		return list;
	}
}
