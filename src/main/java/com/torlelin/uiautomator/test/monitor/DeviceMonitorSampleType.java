package com.torlelin.uiautomator.test.monitor;

/**
 * The measurements a device monitor sample holds, each under the name it is reported with: CPU
 * and memory use, and the battery drain of the device's parts with their total.
 */
public enum DeviceMonitorSampleType {
	CPU("cpu", false),
	MEMORY("memory", false),
	BATTERY_TOTAL("battery_total", true),
	BATTERY_CPU("battery_cpu", true),
	BATTERY_GPU("battery_gpu", true),
	BATTERY_SCREEN("battery_screen", true),
	BATTERY_WIFI("battery_wifi", true),
	BATTERY_REST("battery_rest", true);

	private final String value;
	private final boolean batteryRelated;

	DeviceMonitorSampleType(String value, boolean batteryRelated) {
		this.value = value;
		this.batteryRelated = batteryRelated;
	}

	/**
	 * The name the measurement is reported and listed under.
	 */
	public String keyName() {
		return value;
	}

	public boolean isBatteryRelated() {
		return batteryRelated;
	}

	/**
	 * The type reported under the given name, ignoring case; null for a name that is no type.
	 */
	public static DeviceMonitorSampleType fromValue(String value) {
		for (DeviceMonitorSampleType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}
}
