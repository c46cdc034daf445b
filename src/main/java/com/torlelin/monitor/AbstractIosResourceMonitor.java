/*
 * Converts raw iOS resource usage samples, whose info text is a property list, into
 * DeviceMonitorSample entries of CPU percent and memory in megabytes. parseSample records the
 * device totals under "total" first, then matches each process's Command against the executables
 * map from getAppsCache and adds one measurement per matched app, keyed by its bundle id. Start
 * and stop only delegate to DeviceMonitorBase; subclasses add the polling around them.
 */
package com.torlelin.monitor;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.ResourceUsageSample;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIosResourceMonitor extends DeviceMonitorBase {

	private static final Logger _log = LoggerFactory.getLogger(AbstractIosResourceMonitor.class);
	/**
	 * Divisor from bytes to megabytes; the Double numerators keep fractions, e.g. 3145728 /
	 * MEGABYTE gives 3.0.
	 */
	private static final int MEGABYTE = 1024 * 1024;
	protected DeviceMonitorInterface deviceMonitor;
	/**
	 * Shared counter that the polling threads read before each sleep, so a new value applies from
	 * the next round.
	 */
	protected AtomicLong pollInterval;

	protected AbstractIosResourceMonitor(String deviceId, DeviceMonitorInterface deviceMonitor, AtomicLong pollInterval) {
		super(deviceId);
		this.deviceMonitor = deviceMonitor;
		this.pollInterval = pollInterval;
	}

	@Override
	public void startMonitoring() {
		super.startMonitoring();
	}

	@Override
	public void stopMonitoring() {
		super.stopMonitoring();
	}

	/**
	 * parseSample calls this once per sample that has a Processes array and looks up lowercased
	 * command strings, so keys must be lowercase to match.
	 */
	protected abstract Map<String, AppInfo> getAppsCache(String deviceId);
	
	@Override
	public DeviceMonitorSample parseSample(Object rawSample) {
		ResourceUsageSample resourceInfo = null;
		try {
			resourceInfo = (ResourceUsageSample)rawSample;
		} catch (Exception e) {
			_log.error("Could not cast rawSample to InstrumentsConnectionWrapper.IosResourceInfo");
		}
		
		
		DeviceMonitorSample res = new DeviceMonitorSample();
		res.setTime(resourceInfo.getTime());
		final String info = resourceInfo.getInfo();
		try { // use com.dd.plist.PropertyListParser to parse the plist str of the sample.
			// getBytes uses the platform default charset.
			final NSObject rootDict = PropertyListParser.parse(info.getBytes());
			if (rootDict instanceof NSDictionary) {
				final NSDictionary rootDictDict = (NSDictionary) rootDict;

				Double totalCpuLoad = parseDouble("CPUTotalLoad", rootDictDict);
				Double physicalMemoryWired = parseDouble("PhysicalMemoryWired", rootDictDict);
				Double physicalMemoryActive = parseDouble("PhysicalMemoryActive", rootDictDict);
				
				// Wired plus active memory; if either value is missing the total stays 0 rather
				// than counting only one, e.g. 2097152 + 1048576 bytes gives 3.0 MB.
				Double totalMemory = 0d;
				if (physicalMemoryWired != null && physicalMemoryActive != null) {
					totalMemory = physicalMemoryWired + physicalMemoryActive;
				}
				if(totalCpuLoad == null){
					totalCpuLoad = 0d;
				}
				// Values above 100 are clamped, so 130.5 is recorded as 100; a missing load has
				// already become 0.
				if (totalCpuLoad > 100d) {
					_log.debug("Got total CPU usage illegal value: " + totalCpuLoad);
					totalCpuLoad = 100d;
				}
				// The total is added before the Processes section is read, so it stays in the
				// result even when that section is missing or fails.
				res.addCpuAndMemoryMeasurement("total", totalCpuLoad, totalMemory / MEGABYTE);
				final NSObject processes_obj = rootDictDict.get("Processes");
				if (processes_obj != null && processes_obj instanceof NSArray) {
					final Map<String, AppInfo> executableMap = getAppsCache(deviceId);
					final NSArray processes = (NSArray) processes_obj;
					for (int i = 0; i < processes.count(); ++i) {
						final NSObject processObj = processes.objectAtIndex(i);
						if (processObj instanceof NSDictionary) {
							final NSDictionary processDict = (NSDictionary) processObj;
							final NSObject commandObj = processDict.get("Command");
							final String packageName = commandObj != null ? commandObj.toString() : null;
							// Processes without a usable Command cannot be matched to an app and
							// are skipped.
							if (packageName == null || packageName.trim().isEmpty()) {
								_log.warn("Cannot detect the package name from process plist str=" + processObj.toString());
								continue;
							} else {
								// For a command such as "MyApp --flag", the full lowercase string
								// "myapp --flag" is tried first, then the first word "myapp".
								final String packageAbbreviation = packageName.split(" ")[0];
								if(executableMap.get(packageName.toLowerCase())!=null || executableMap.get(packageAbbreviation.toLowerCase())!=null){
									// the command may carry arguments, so fall back to its first word
									AppInfo appInfo = executableMap.get(packageName.toLowerCase());
									if (appInfo == null) {
										appInfo = executableMap.get(packageAbbreviation.toLowerCase());
									}
									String packageBundleId = appInfo.getBundleId();
									// Apps without a bundle id are recorded under the raw command
									// string.
									if(packageBundleId == null || packageBundleId.trim().isEmpty()){
										packageBundleId = packageName;
									}
									Double cpuUsage = parseDouble("CPUUsage", processDict);
									if (cpuUsage == null) {
										cpuUsage = 0d;
									}
									if (cpuUsage > 100d) {
										_log.debug("Got CPU usage illegal value for app " + packageBundleId + "+ : " + cpuUsage);
										cpuUsage = 100d;
									}
									// A missing ResidentSize throws, and the outer catch then
									// returns the sample with only the measurements added before
									// this process.
									Double physicalUsageRaw = parseDouble("ResidentSize", processDict);
									if (physicalUsageRaw == null) {
										throw new IllegalStateException(
												"Could not parse memory sample: " + processDict.toASCIIPropertyList());
									}
									res.addCpuAndMemoryMeasurement(packageBundleId, cpuUsage, physicalUsageRaw / MEGABYTE);
								}
							}
						}
					}
				} else {
					_log.error("Error parsing plist of iOS monitors data. Could not find Processes section");
				}
			} else {
				_log.error("Error parsing plist of iOS monitors data.");
			}
		} catch (Exception e) {
			// Any parse failure is only logged; the sample is still returned with whatever was
			// added so far.
			_log.error("Error parsing plist of iOS monitors data.", e);
		}

		return res;
	}

	/**
	 * Returns null when the key is absent or its text is not numeric, e.g. an entry printing as
	 * "12.5" gives 12.5 and "n/a" gives null.
	 */
	private Double parseDouble(final String key, final NSDictionary rootDictDict) {
		final NSObject retObjValue = rootDictDict.get(key);
		if (retObjValue != null) {
			try {
				final Double value = new Double(retObjValue.toString());
				return value;
			} catch (NumberFormatException e) {
				_log.warn("Could not parse double with key=" + key + " strValue=" + retObjValue.toString());
				return null;
			}
		}
		return null;
	}
}
