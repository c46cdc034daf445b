/*
 * Receives ddmlib device events for one bridge address. Each change, connect or disconnect becomes
 * a task on the manager's single-thread scheduler, so tasks run in arrival order off ddmlib's
 * thread. checkUnauthorized is called from AdbInitThread: for a local Android device known to the
 * device manager, it runs "adb devices". For every line in state unauthorized, it calls onStarted
 * on each status listener with the connected device.
 */
package com.torlelin.device.adb;

import com.android.ddmlib.AndroidDebugBridge.IDeviceChangeListener;
import com.android.ddmlib.IDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.device.android.DeviceEventCallback;
import com.torlelin.device.android.AndroidDevice2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

class DeviceListener implements IDeviceChangeListener {

	/**
	 * Bridge address this listener was registered for; tasks pass it on with status notifications.
	 */
	String address;

	DeviceListener(String address) {
		this.address = address;
	}

	@Override
	public void deviceChanged(final IDevice device, int changeMask) {
		AdbBridgeManager.scheduler.execute(new DeviceChangeTask(this, device));
	}

	@Override
	public synchronized void deviceConnected(final IDevice device) {
		AdbBridgeManager.scheduler.execute(new DeviceConnectTask(this, device));
	}

	/**
	 * Splits args on single spaces and puts the configured adb path first. All output is read into
	 * memory before the process is destroyed, and the returned reader works over that buffered
	 * text. Synchronized, so one adb run per listener at a time.
	 */
	private synchronized BufferedReader runAdb(String args) throws IOException {
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(org.apache.commons.lang3.ArrayUtils.addFirst(args.split(" "), ImageStudioConfiguration.getInstance2().getAdbPath()));
			BufferedReader procReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// read the whole output before the process is destroyed
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = procReader.readLine()) != null) {
				output.append(line).append('\n');
			}
			return new BufferedReader(new StringReader(output.toString()));
		} finally {
			if (proc != null) {
				proc.destroy();
			}
		}
	}

	/**
	 * Invoked asynchronously after a device connects, so it is not locked.
	 * Only checks adb for unauthorized devices.
	 */
	final void checkUnauthorized(final IDevice device) {
		boolean checkUnAuthorized = false;
		Device d = DeviceManager.getInstance().getDeviceBySerialNumber(device.getSerialNumber());
		if (d != null && DeviceType.ANDROID.equals(d.getDeviceInfo().getDeviceType())) {
			// Only non-remote Android devices are checked; serials the device manager does not
			// know are skipped.
			checkUnAuthorized = !(d.getDeviceInfo().isRemote());
		}
		if (checkUnAuthorized) {
			try {
				BufferedReader br = runAdb("devices");
				String line;
				while ((line = br.readLine()) != null) {
					// Expects lines of the form serial, tab, state.
					if (line.split("\t").length > 1) {
						String state = line.split("\t")[1];
						if (state.equals("unauthorized")) {
							for (DeviceEventCallback eventCallback : DeviceManager.getInstance()
									.getStatusListeners()) {
								AdbBridgeManager._log.debug("Unauthorized Android Device connected: " + device.getSerialNumber());
								eventCallback.onStarted(new AndroidDevice2(device));
							}
						}
					}
				}
			} catch (Exception e) {
				AdbBridgeManager._log.debug("Failed to check adb devices for unauthorized", e);
			}

		}
	}

	@Override
	public void deviceDisconnected(IDevice device) {
		AdbBridgeManager.scheduler.execute(new DeviceDisconnectTask(this, device));
	}

}
