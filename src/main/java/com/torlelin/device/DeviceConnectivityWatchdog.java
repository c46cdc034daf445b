/*
 * Runs a background loop that polls "adb devices" every ten seconds and updates the state of each
 * local Android device in the registry. It parses each output line into a serial-to-state map and
 * checks every registered Android controller against that map. The adb server is killed when the
 * daemon cannot be reached, or when every checked device is offline. offlineCount and checkedCount
 * are shared between run and checkAndroidDevice and are reset each round. Errors are logged and
 * the loop continues.
 */
package com.torlelin.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.torlelin.utils.OsUtils;
import imagestudio.model.AppSettings;
import org.apache.log4j.Logger;

final class DeviceConnectivityWatchdog extends Thread {
	/**
	 * The logger is named after DeviceRegistry, not this class.
	 */
	private static Logger _log = Logger.getLogger(DeviceRegistry.class.getName());
	/**
	 * volatile makes a stop set from another thread visible here. It is read only after the sleep,
	 * so exiting can take up to ten seconds.
	 */
	private volatile boolean stop = false;
	
	private int offlineCount = 0;
	private int checkedCount = 0;
	
	public DeviceConnectivityWatchdog(){
		super("Devices Connectivity Watch Dog");
	}
	
	@Override
	public final void run() {
		while (true) {
			try {
				// Labelled block: break checkDevices leaves the round early, but the finally block
				// below still closes the reader and destroys the process.
				checkDevices:
				if (!AdbBridgeManager.getInstance().localBridgeDisabled) {
	
					HashSet<DeviceType> types = new HashSet<DeviceType>();
					types.add(DeviceType.ANDROID);		
					
					Process process = null;
					BufferedReader br = null;
					try {
					if (OsUtils.shouldUseProcessBuilder()) {
						process = new ProcessBuilder(AppSettings.getInstance().getAdbPath(), "devices").directory(null).start();
					} else {
						process = Runtime.getRuntime().exec(new String[] { AppSettings.getInstance().getAdbPath(), "devices" });
					}

					InputStream is = process.getInputStream();

					Map<String, String> attachedDevices = new HashMap<String, String>();

					br = new BufferedReader(new InputStreamReader(is));

					String line;
					while ((line = br.readLine()) != null) {						
						if (line.toLowerCase().contains("adb server didn't ack") || line.toLowerCase().contains("cannot connect to daemon") ) {
							killAdbServer();
							// skip the device checks for this round
							break checkDevices;
						}
						// adb lists devices as "serial<TAB>state". Lines without a tab, such as
						// the header, are skipped, and a repeated serial keeps its last state.
						if (line.split("\t").length > 1) {
							attachedDevices.put(line.split("\t")[0], line.split("\t")[1]);
						}

					}
					
					offlineCount = 0;
					checkedCount = 0;
					for (AbstractDevice d : DeviceRegistry.getInstance().getDevicesByType(types)) {
						checkAndroidDevice((AndroidDeviceController) d, attachedDevices);
					}
					
					// Since offlineCount never exceeds checkedCount, this fires only when every
					// checked device is offline. For example, 2 of 2 offline triggers a kill, but
					// 1 of 2 does not.
					if (offlineCount > 0 && offlineCount >= checkedCount) {
						killAdbServer();
					}
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {}
						}
						if (process != null) {
							process.destroy();
						}
					}
				}

			} catch (Exception e) {
				_log.error("CheckDevices Thread Failure.", e);
			}

			// The sleep happens even after a failed round. An interrupt only cuts the wait short.
			try {
				sleep(10000);
			} catch (InterruptedException e) {}

			if (stop) {
				return;
			}
		}
	}

	
	private static void killAdbServer() throws IOException {
		_log.warn("adb kill server");
		if (OsUtils.shouldUseProcessBuilder()) {
			new ProcessBuilder(AppSettings.getInstance().getAdbPath(), "kill-server").directory(null).start();
		} else {
			Runtime.getRuntime().exec(new String[] { AppSettings.getInstance().getAdbPath(), "kill-server" });
		}
	}
	
	private void checkAndroidDevice(AndroidDeviceController andDevice, Map<String, String> attachedDevices) {
		// Remote devices are neither checked nor counted, so they never affect the kill decision.
		if (andDevice.getDeviceInfo().isRemote()) {
			return;
		}
		
		try {
			String serialNumber = andDevice.getDeviceInfo().getSerialNumber();
			checkedCount++;
			for (Map.Entry<String, String> entry : attachedDevices.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();

				// "unauthorized" and "device" must match exactly, while "offline" ignores case. A
				// device absent from the adb list keeps its current state.
				if (key.equals(serialNumber) && val.equals("unauthorized")) {
					andDevice.setState(DeviceStatus.Unauthorized);
					continue;
				}
				
				if (key.equals(serialNumber) && val.equalsIgnoreCase("offline")) {
					offlineCount++;
					andDevice.setState(DeviceStatus.Error);
					continue;
				}
				
				// An Open device stays Open; any other state moves to Ready when adb reports
				// "device".
				if (!andDevice.getState().equals(DeviceStatus.Open) && key.equals(serialNumber) && val.equals("device")) {
					andDevice.setState(DeviceStatus.Ready);
				}
				
			}

		} catch (Exception e) {
			_log.warn("checkAndroidDevice Exception", e);
		}
	}
}
