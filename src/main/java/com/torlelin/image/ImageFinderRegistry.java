/*
 * Keeps one lazily created registry that turns a device serial into a DeviceController. findDevice
 * returns the Windows desktop device for a null serial. It hands serials with a known prefix to
 * DeviceRegistry to create a device. Any other serial goes to each registered device's accept in
 * list order, and the default is used when none accepts.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceRegistry;
import com.torlelin.image.agent.mirror.BlackBerryDevice;

import java.util.ArrayList;

public final class ImageFinderRegistry  {
	private static ImageFinderRegistry instance = null;

	public static ImageFinderRegistry getInstance() {
		if (instance == null) {
			ImageFinderRegistry imageRegistry = new ImageFinderRegistry();
			instance = imageRegistry;
			imageRegistry.devices.add(WindowsDesktopDevice.getInstance());
			instance.defaultDevice = WindowsDesktopDevice.getInstance();
		}
		return instance;
	}

	public final DeviceController findDevice(String serial) {
		if (serial == null) {
			return defaultDevice;
		}
		if (serial != null) {
			String serialLow = serial.toLowerCase();
			// The prefix test uses the lowercased serial, but createDevice gets the serial with
			// its original case.
			if(serialLow.startsWith("adb:") || serialLow.startsWith(BlackBerryDevice.prefix) || serialLow.startsWith("ios:")||
					serialLow.startsWith("wp:")||serialLow.startsWith("ios_app:") ) {
				return DeviceRegistry.getInstance().createDevice(serial);
			}
			
		}
		for (DeviceController device:devices) {
			if (device.accept(serial)) {
				return device;
			}
		}
		return defaultDevice;
	}
	
	public ArrayList<DeviceController> devices = new ArrayList<>();
	private DeviceController defaultDevice = null;
	
	private ImageFinderRegistry() {
		
	}
}
