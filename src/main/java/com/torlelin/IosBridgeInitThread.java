/*
 * Background thread that registers developer-portal callbacks with the profile installer and, when
 * iPhone is a supported device type, creates the iOS device manager. The DeviceManager argument is
 * not kept.
 */
package com.torlelin;

import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.DevPortalCallbacks;
import com.torlelin.image.agent.iphone.devices.IosDeviceManager;
import com.torlelin.licenseutil.SupportedDevices;
import com.torlelin.licenseutil.DeviceType;

class IosBridgeInitThread extends Thread {

	IosBridgeInitThread(DeviceManager deviceManager, String name) {
		super(name);
	}

	@Override
	public void run() {
		// Registered whether or not iPhone is supported.
		ProfileInstaller.getInstance().setDeveloperPortal(new DevPortalCallbacks());
		if (SupportedDevices.getInstance().getDeviceTypes().contains(DeviceType.IPHONE)) {
			// the first call sets up the local usbmux connection and the device listeners
			IosDeviceManager.getInstance();
		}
	}

}
