package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceInfoImpl;

import java.util.Properties;

/**
 * Writes the device of a run, its project path and its report name into the summary properties of a
 * PropertyReport, under the device keys that the JSON report uses. Unknown values are left out.
 */
final class ReportPropertyWriter {

	private ReportPropertyWriter() {
	}

	static void write(DeviceInfoImpl device, Properties properties, String projectPath, String reportName) {
		if (device != null) {
			put(properties, "device.name", device.getName());
			put(properties, "device.manufacture", device.getManufacturer());
			put(properties, "device.model", device.getModel());
			if (device.getDeviceType() != null) {
				put(properties, "device.os", device.getDeviceType().getDeviceTypeString());
			}
			put(properties, "device.screenSize", device.getScreenSize());
			put(properties, "device.serialNumber", device.getSerialNumber());
			put(properties, "device.version", device.getOsVersion());
		}
		put(properties, "projectPath", projectPath);
		put(properties, "reportName", reportName);
	}

	private static void put(Properties properties, String key, String value) {
		if (value != null) {
			properties.setProperty(key, value);
		}
	}
}
