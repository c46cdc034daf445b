package com.torlelin.image.agent.cloudserver;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.DeviceManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the cloud server when each of its devices that this agent holds was last used, so the
 * server can tell idle devices from busy ones.
 */
public class DeviceInteractions {

	private static final DeviceInteractions instance = new DeviceInteractions();

	private DeviceInteractions() {
	}

	public static DeviceInteractions getInstance() {
		return instance;
	}

	/**
	 * Sends the last update time of every remote device that has one; nothing is sent when there
	 * is none.
	 */
	public void update() {
		Map<String, Date> lastInteractions = new HashMap<>();
		for (Device device : DeviceManager.getInstance().getDevices()) {
			DeviceInfoImpl info = device.getDeviceInfo();
			if (info != null && info.isRemote() && info.getLastUpdateTime() > 0) {
				lastInteractions.put(info.getSerialNumber(), new Date(info.getLastUpdateTime()));
			}
		}
		if (!lastInteractions.isEmpty()) {
			CloudServerController.CONTROLLER.sendLatestDevicesInteractions(lastInteractions);
		}
	}
}
