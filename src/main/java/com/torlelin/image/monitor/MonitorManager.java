/*
 * Builds the monitor that matches a device type and parameter, and holds the state the sampling
 * thread reads: monitors grouped by name, the stop flag, the interval and the last sample time. It
 * implements MonitorSource by returning sourceName.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MonitorManager implements MonitorSource {
	public static Logger log = Logger.getLogger(MonitorManager.class.getName());

	public ArrayList<Monitor> monitors = new ArrayList<Monitor>();
	/**
	 * Monitors under one name share one reading per sample, taken from the first monitor in the
	 * list.
	 */
	public HashMap<String, ArrayList<Monitor>> monitorsByName = new HashMap<String, ArrayList<Monitor>>();

	public boolean started = false;
	public boolean stop = false;
	public Thread thread = null;

	/**
	 * The value -1 makes the first sample due at once; a sample task sets this field when it
	 * finishes.
	 */
	long lastSampleTime = -1;
	public long startTime = -1;
	/**
	 * Measured from the end of the last sample, so 30000 ms means at least 30 s between the end of
	 * one sample and the start of the next.
	 */
	public long sampleIntervalMs = 30000;
	public String sourceName = null;

	/**
	 * Matches cpu, memory and battery ignoring case. The cmd: prefix is case-sensitive and
	 * accepted only for Android, where the whole param becomes the source id. For example, a WP8
	 * device with CPU yields WP8CpuMonitor, and an iOS device with cmd:x throws.
	 */
	public static Monitor createMonitor(AbstractDevice device, String param, MonitorSource source) {
		if (device.getDeviceType() == DeviceType.ANDROID) {
			if ("cpu".equalsIgnoreCase(param)) {
				return new AndroidCpuMonitor(device, "", source);
			}
			if ("memory".equalsIgnoreCase(param)) {
				return new AndroidMemoryMonitor(device, "", source);
			}
			if ("battery".equalsIgnoreCase(param)) {
				return new AndroidBatteryMonitor(device, "", source);
			}
			if (param.startsWith("cmd:")) {
				return new CmdMemoryMonitor(device, param, source);
			}
		} else if ((device.getDeviceType() == DeviceType.IOS) || (device.getDeviceType() == DeviceType.IOS_APP)) {
			if ("cpu".equalsIgnoreCase(param)) {
				return new IosCpuMonitor(device, "", source);
			}
			if ("memory".equalsIgnoreCase(param)) {
				return new IosMemoryMonitor(device, "", source);
			}
			if ("battery".equalsIgnoreCase(param)) {
				return new IosBatteryMonitor(device, "", source);
			}
		} else if (device.getDeviceType() == DeviceType.WP8) {
			if ("cpu".equalsIgnoreCase(param)) {
				return new WP8CpuMonitor(device, "", source);
			}
			if ("memory".equalsIgnoreCase(param)) {
				return new WP8MemoryMonitor(device, "", source);
			}
			if ("battery".equalsIgnoreCase(param)) {
				return new WP8BatteryMonitor(device, "", source);
			}
		}
		throw new RuntimeException("Unknown monitor: " + param + " for device type: " + device.getDeviceType());
	}

	public final String getSourceName() {
		return sourceName;
	}
}
