package com.torlelin.uiautomator.test.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One reading of a device monitor: measurement name ("&lt;metric&gt;" or "&lt;metric&gt;:&lt;package&gt;") to
 * value, as DeviceMonitorSampleParser reads it.
 */
public class MonitorData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> data = new HashMap<>();

	public Map<String, Object> getData() {
		return data;
	}

	public void put(String measurement, Object value) {
		data.put(measurement, value);
	}
}
