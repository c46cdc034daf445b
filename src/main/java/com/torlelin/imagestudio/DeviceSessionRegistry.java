package com.torlelin.imagestudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The studio's sessions of open devices, by serial number. A device that closes is dropped.
 */
public final class DeviceSessionRegistry {
	private static final DeviceSessionRegistry INSTANCE = new DeviceSessionRegistry();

	private final Map<String, Object> sessions = new ConcurrentHashMap<>();

	private DeviceSessionRegistry() {
	}

	public static DeviceSessionRegistry getInstance() {
		return INSTANCE;
	}

	/** The automation session open on the device, or null when there is none. */
	public Object getSession(String serialNumber) {
		return serialNumber == null ? null : sessions.get(serialNumber);
	}

	public void removeDevice(String serialNumber) {
		if (serialNumber != null) {
			sessions.remove(serialNumber);
		}
	}
}
