/*
 * Turns one raw Android reading, a map from metric keys to numbers, into a timestamped
 * DeviceMonitorSample. Each key is read as a metric name with an optional package after a colon.
 * Unknown metrics and packages under system prefixes are skipped. CPU is capped at 100, and each
 * battery metric is stored, registered on the sample and added to a per-package battery total.
 */
package com.torlelin.monitor;

import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.Funcs;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMonitorSampleParser {

	private static final Logger _log = LoggerFactory.getLogger(DeviceMonitorSampleParser.class);

	public static DeviceMonitorSample toSample(Object obj) {

		DeviceMonitorSample sample = new DeviceMonitorSample();

		sample.setTime(new Date());

		// Expects a map with String keys; any other object fails this cast with a
		// ClassCastException.
		Map<String, Object> data = (Map<String, Object>) obj;

		Map<String, Map<DeviceMonitorSampleType, Double>> packagesMeasurements = new HashMap<>();

		// Retrieve measurements about all the running packages in the Android environment

		for (Map.Entry<String, Object> entry : data.entrySet()) {

			String packageName = null;
			Double value = null;

			String key = entry.getKey();

			// Keys have the form metric or metric:package; tokens after a second colon are
			// ignored.
			String[] keyTokens = key.split(":");
			String measurementName = keyTokens[0];

			if (!isKnownMetric(measurementName)) {
				continue;
			}

			// With no package part, or a package of "0", the values are filed under "total", the
			// device-wide entry.
			packageName = "total";
			if (keyTokens.length > 1) {
				packageName = keyTokens[1];
			}
			if (packageName.equals("0")) {
				packageName = "total";
			}

			// Packages whose names start with either system prefix are left out of the sample
			// altogether.
			if (Funcs.startsWithAny(packageName, new String[]{"com.google.android", "android"})) {
				continue;
			}

			// Several keys for the same package share one inner map, so values from separate
			// entries build up.
			Map<DeviceMonitorSampleType, Double> samplesPerPackage =
					packagesMeasurements.get(packageName);

			if (samplesPerPackage == null) {
				samplesPerPackage = new HashMap<>();
			}

			Object rawValue = entry.getValue();
			value = toDouble(rawValue);

			DeviceMonitorSampleType measurementType = DeviceMonitorSampleType.fromValue(measurementName);

			if (measurementType != null) {
				if (measurementType == DeviceMonitorSampleType.CPU) {
					// Values above 100 are logged and clamped; for example 130 is stored as 100.0.
					if(value > 100) {
						_log.warn("Got CPU usage illegal value for app " + packageName + "+ : " + value);
						value = 100.0 ;
					}
					samplesPerPackage.put(DeviceMonitorSampleType.CPU, value);
				} else if(measurementType == DeviceMonitorSampleType.MEMORY) {
					samplesPerPackage.put(DeviceMonitorSampleType.MEMORY, value);
				} else if (measurementType.isBatteryRelated()) {
					samplesPerPackage.put(measurementType, value);
					sample.registerBatteryCategory(measurementType);
					double cumulativeBatteryValue = samplesPerPackage.getOrDefault(
							DeviceMonitorSampleType.BATTERY_TOTAL, 0.0d);
					if (measurementType != DeviceMonitorSampleType.BATTERY_SCREEN) {
						cumulativeBatteryValue = cumulativeBatteryValue + value;
					}
					samplesPerPackage.put(DeviceMonitorSampleType.BATTERY_TOTAL,
							cumulativeBatteryValue);
				}
			}
			packagesMeasurements.put(packageName, samplesPerPackage);
		}

		sample.setPackagesMeasurements(packagesMeasurements);

		return sample;
	}

	/**
	 * Only CPU, memory and battery-related types are accepted; a name that fromValue cannot
	 * resolve is rejected.
	 */
	private static boolean isKnownMetric(String metricName) {
		DeviceMonitorSampleType type = DeviceMonitorSampleType.fromValue(metricName);
		return type != null &&
				(type == DeviceMonitorSampleType.CPU ||
				type == DeviceMonitorSampleType.MEMORY ||
				type.isBatteryRelated());
	}

	/**
	 * A Double is returned as it is and anything else is parsed from its text, so an Integer 5
	 * becomes 5.0 and non-numeric text throws NumberFormatException.
	 */
	private static Double toDouble(Object value) {
		if(value == null) {
			return null;
		}
		return value instanceof Double ? (Double) value : Double.valueOf(value.toString());
	}
}
