/*
 * Sets the state of each local WP8 device from the IpOverUsbEnum output and the device manager's
 * IP list, using the result code left on the WPConnectivityUtil singleton. After a device check
 * finds the utility missing or failing, finished makes every later call return at once.
 */
package com.torlelin.image.agent.wp.connectivity;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import java.util.HashSet;
import java.util.List;

public final class DeviceConnectivityChecker {

	public boolean enabled = false;

	private boolean finished = false;

	public final synchronized void checkConnectivity() {
		if (finished) {
			return;
		}

		HashSet<DeviceType> types = new HashSet<DeviceType>();
		types.add(DeviceType.WP8);
		List<AbstractDevice> list = DeviceRegistry.getInstance().getDevicesByType(types);
		if (list.isEmpty()) {
			return;
		}

		// Must come before parseSerialNumber: a failed run returns null and sets code 4 or 999,
		// which the parse then leaves alone, while any output is parsed into code 1, 2 or 3.
		String ipOverUsb = WPConnectivityUtil.getInstance().runIpOverUsbEnum();

		String usbSerial = WPConnectivityUtil.getInstance().parseSerialNumber(ipOverUsb);

		WPDeviceListMsg devices = null;
		try {
			devices = WPDeviceManager.getInstance().getDeviceListWithIps();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (AbstractDevice abs : list) {
			if (abs.getDeviceInfo().isRemote()) {
				continue;
			}
			boolean updateIp = false;
			boolean isDevice = !abs.getDeviceInfo().isEmulator();
			if (!isDevice) {
				// Without the list an emulator's host is unknown, so its status is left as it is.
				if (devices == null) {
					continue;
				}
				updateIp = WPConnectivityUtil.updateHostFromList((WindowsPhoneDevice) abs, devices);
			}
			// When the utility is missing or fails, the device becomes Unknown and finished stops
			// all future checks.
			if (WPConnectivityUtil.getInstance().lastResultCode == 4
					|| WPConnectivityUtil.getInstance().lastResultCode == 999) {
				abs.setState(DeviceStatus.Unknown);
				finished = true;
				continue;
			}

			// Several GUIDs make the serial ambiguous, so physical devices go to Error while
			// emulators continue.
			if (isDevice && WPConnectivityUtil.getInstance().lastResultCode == 3) {
				abs.setState(DeviceStatus.Error);
				continue;
			}

			// An emulator whose host was just updated counts as connected. Any other device must
			// match the USB serial, ignoring case, and a null serial never matches.
			if (!updateIp) {
				if (!abs.getDeviceInfo().getSerialNumber().equalsIgnoreCase(usbSerial)) {
					DeviceRegistry.stopRecordingFor(abs);
					abs.setState(DeviceStatus.Offline);
					continue;
				}
			}

			if(abs.getState() != DeviceStatus.Open) {
				abs.setState(DeviceStatus.Ready);
			}
		}
	}

}
