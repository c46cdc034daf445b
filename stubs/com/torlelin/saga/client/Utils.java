/*
 * Stand-in for com.torlelin.saga.client.Utils (the JSON report library, not on Maven Central).
 */
package com.torlelin.saga.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {

	private Utils() {
	}

	/** The device entry of a report, keyed as the report file holds it. */
	public static Map<String, String> generateDeviceInfo(String name, String manufacturer, String model, String os,
			String screenSize, String version, String serialNumber) {
		Map<String, String> info = new LinkedHashMap<>();
		info.put("name", name);
		info.put("manufacturer", manufacturer);
		info.put("model", model);
		info.put("os", os);
		info.put("screenSize", screenSize);
		info.put("version", version);
		info.put("serialNumber", serialNumber);
		return info;
	}
}
