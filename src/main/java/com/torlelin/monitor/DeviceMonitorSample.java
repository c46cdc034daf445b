/*
 * One timestamped reading for a device, holding per-package maps from sample type to value, where
 * the key "total" stands for the whole device, plus the set of battery categories the sample
 * carries. Parsers fill a sample, DeviceMonitor stores it, and copyMeasurementsFrom merges another
 * sample into it without overwriting. The CPU and memory totals fall back to 0.0 when the "total"
 * entry or a metric is missing.
 */
package com.torlelin.monitor;

import com.torlelin.logging.AppLogger;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.DontObfuscate;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@DontObfuscate
public class DeviceMonitorSample implements Cloneable {

	private static final AppLogger _log = AppLogger.getLogger(DeviceMonitorSample.class);

	private Date time;
	/**
	 * Outer key is a package name, and "total" means the whole device; inner maps may be shared
	 * with other samples after clone or copyMeasurementsFrom.
	 */
	private Map<String, Map<DeviceMonitorSampleType, Double>> packagesMeasurements;

	private final Set<DeviceMonitorSampleType> foundBatteryCategories = EnumSet.noneOf(DeviceMonitorSampleType.class);

	public DeviceMonitorSample() {
		packagesMeasurements = new HashMap<>();
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void addCpuAndMemoryMeasurement(String packageName, Double cpu, Double memory) {

		// A new inner map is built each time, so a second call for the same package replaces that
		// package's earlier values, including any battery entries.
		Map<DeviceMonitorSampleType, Double> pValues = new HashMap<>();
		pValues.put(DeviceMonitorSampleType.CPU, cpu);
		pValues.put(DeviceMonitorSampleType.MEMORY, memory);
		packagesMeasurements.put(packageName, pValues);
	}

	public Map<DeviceMonitorSampleType, Double> getPackageMeasurements(String packageName) {
		return packagesMeasurements.get(packageName);
	}

	public void setPackagesMeasurements(
			Map<String, Map<DeviceMonitorSampleType, Double>> packagesMeasurements) {
		// The given map is kept by reference, not copied, so later changes by the caller show up
		// in this sample.
		this.packagesMeasurements = packagesMeasurements;
	}

	public Set<String> getAllPackages() {
		// A live key view of the map, so it reflects packages added later.
		return packagesMeasurements.keySet();
	}

	public void registerBatteryCategory(DeviceMonitorSampleType category) {
		foundBatteryCategories.add(category);
	}

	public Set<DeviceMonitorSampleType> getFoundBatteryCategories() {
		// A read-only view, so DeviceMonitor can merge the categories without being able to change
		// this set.
		return Collections.unmodifiableSet(foundBatteryCategories);
	}

	public boolean doesContainBatteryInfo() {
		return !foundBatteryCategories.isEmpty();
	}

	public boolean doesStandForStartMonitoring() {
		// A plain sample is never a start marker; DeviceMonitor.getSamplesSince treats a true
		// result as the point to reset its results.
		return false;
	}

	/**
	 * The outer map and the category set are copied, but each per-package inner map is shared with
	 * the original, so changing a copied package's values also changes the source.
	 */
	@Override
	public Object clone() {
		DeviceMonitorSample copy = new DeviceMonitorSample();
		copy.setTime(this.getTime());
		Map<String, Map<DeviceMonitorSampleType, Double>> cloneValues = new HashMap<>();
		for (String packageName : packagesMeasurements.keySet()) {
			cloneValues.put(packageName, packagesMeasurements.get(packageName));
		}
		copy.setPackagesMeasurements(cloneValues);
		copy.foundBatteryCategories.addAll(foundBatteryCategories);
		return copy;
	}

	public Double getTotalCpu() {
		// Reads the device-wide entry; a missing entry or a missing CPU value both give 0.0.
		Map<DeviceMonitorSampleType, Double> measurements = this.getPackageMeasurements("total");
		if (measurements == null) {
			return 0.0;
		}
		Double cpuValue = measurements.get(DeviceMonitorSampleType.CPU);
		if (cpuValue == null) {
			cpuValue = 0.0;
		}

		return cpuValue;
	}

	public Double getTotalMemory() {

		Map<DeviceMonitorSampleType, Double> measurements = this.getPackageMeasurements("total");
		if (measurements == null) {
			return 0.0;
		}
		Double memoryValue = measurements.get(DeviceMonitorSampleType.MEMORY);
		if (memoryValue == null) {
			memoryValue = 0.0;
		}
		return memoryValue;
	}

	public String getFormattedTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return sdf.format(this.getTime());
	}

	/**
	 * Values already present win, and a clash is only logged. A package missing here adopts the
	 * other sample's inner map by reference. Example: here total has CPU 5, the other has total
	 * CPU 7 and a battery value, so CPU stays 5 and the battery value is added.
	 */
	public void copyMeasurementsFrom(DeviceMonitorSample sample) {
		for (Map.Entry<String, Map<DeviceMonitorSampleType, Double>> packageEntry : sample.packagesMeasurements
				.entrySet()) {
			Map<DeviceMonitorSampleType, Double> existingPackageMeasurements =
					getPackageMeasurements(packageEntry.getKey());
			if (existingPackageMeasurements == null) {
				packagesMeasurements.put(packageEntry.getKey(), packageEntry.getValue());
			} else {
				for (final Map.Entry<DeviceMonitorSampleType, Double> e : packageEntry.getValue()
						.entrySet()) {
					if (existingPackageMeasurements.containsKey(e.getKey())) {
						_log.log(() -> "An attempt to overwrite an existing DeviceMonitorSample entry for: ("
								+ packageEntry.getKey() + ", " + e.getKey() + ')');
					} else {
						existingPackageMeasurements.put(e.getKey(), e.getValue());
					}
				}
			}
		}
		foundBatteryCategories.addAll(sample.foundBatteryCategories);
	}
}
