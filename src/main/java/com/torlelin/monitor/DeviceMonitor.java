/*
 * Keeps a bounded, time-ordered history of resource samples for one device and passes each new
 * sample on to listeners. A handler chosen by initHandler turns raw data into samples. The first
 * listener added starts that handler and removing the last one stops it. addRawSample drops input
 * when nobody listens or when it comes within the polling interval of the previous sample, and it
 * may merge in readings from a battery monitor registered for the device. Stored samples are read
 * back either as a list since a date, cut at the latest start marker, or as CSV rows with test
 * states from MonitorRegistry.
 */
package com.torlelin.monitor;

import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.battery.BatteryMonitorRegistry;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.uiautomator.test.monitor.IBatteryMonitor;
import com.torlelin.uiautomator.test.monitor.MonitorData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class DeviceMonitor implements DeviceMonitorInterface {

	private static final Logger _log = Logger.getLogger(DeviceMonitor.class);
	/**
	 * At one sample per default 1000 ms interval, 5400 samples cover 90 minutes before the oldest
	 * ones are dropped.
	 */
	private static final int DEFAULT_MAX_SAMPLES = 5400;
	private static final int DEFAULT_POLLING_INTERVAL = 1000;
	/**
	 * Union of the battery categories seen in every sample ever added; it is not reduced when old
	 * samples are trimmed.
	 */
	private final Set<DeviceMonitorSampleType> batteryCategories = EnumSet.noneOf(DeviceMonitorSampleType.class);
	private String deviceId;
	/**
	 * Held in an AtomicLong because the same instance is handed to the iOS handlers, so a later
	 * setPollingInterval is seen by them too.
	 */
	private AtomicLong pollingInterval;
	private DeviceType deviceType;
	private LinkedList<DeviceMonitorSample> samples;
	private Set<MonitorSampleListener> listeners;
	private DeviceMonitorHandler handler;
	/**
	 * Null until the first initHandler call; it is only read when a handler already exists.
	 */
	private Boolean appMode;
	private int maxSamples = DEFAULT_MAX_SAMPLES;

	public DeviceMonitor(String deviceId) {
		this.deviceId = deviceId;
		this.pollingInterval = new AtomicLong(DEFAULT_POLLING_INTERVAL);
		this.samples = new LinkedList<>();
		this.listeners = new HashSet<>();
		this.deviceType = null;
		this.handler = null;
		this.appMode = null;
		this.maxSamples = DEFAULT_MAX_SAMPLES;
	}

	public void setMaxSamples(int maxSamples){
		this.maxSamples = maxSamples;
	}

	/**
	 * Returns early when a handler exists and the mode matches, even if dType differs, so the
	 * device type is fixed once a handler has been built for a mode.
	 */
	public void initHandler(DeviceType dType, boolean rMode) {
		if ((handler != null) && (appMode.booleanValue() == rMode)) {
			return;
		}
		if (handler != null) {       //close exist handler
			// The old handler is closed before it is replaced, so its listeners or polling are
			// released first.
			handler.close();
		}
		deviceType = dType;
		appMode = rMode;
		switch (deviceType) {
			case ANDROID: {
				handler = new AndroidDeviceMonitor(this.getDeviceId());
				break;
			}
			// Both iOS variants get this monitor and the shared polling interval; rMode alone
			// chooses the remote or local one.
			case IOS_APP: {
				if (rMode == true) {
					handler = new RemoteIosResourceMonitor(this.getDeviceId(),this,pollingInterval);
				}
				else {
					handler = new LocalIosResourceMonitor(this.getDeviceId(),this,pollingInterval);
				}
				break;
			}
			default: {
				handler = null;
				_log.error("Could not allocate proper DeviceMonitor handler");
			}
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public DeviceMonitorHandler getHandler() {
		return handler;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public long getPollingInterval() {
		return pollingInterval.get();
	}

	public void setPollingInterval(long pollingInterval) {
		// lazySet does not wait for other threads to see the new value, so a handler may use the
		// old interval for one more cycle.
		this.pollingInterval.lazySet(pollingInterval);
		_log.debug("Device monitoring polling interval has been changed for device " + getDeviceId());
	}

	/**
	 * Adding a listener twice has no effect, and only the first one starts the handler. The start
	 * runs outside the lock, so two threads racing here cannot both see size 1.
	 */
	public void addListener(MonitorSampleListener listener) {
		final boolean first;
		synchronized (this) {
			if (listeners.contains(listener)) {
				return;
			}
			listeners.add(listener);
			first = listeners.size() == 1;
		}
		if (first
				&& (handler != null)) {
			handler.startMonitoring();
			_log.debug("Device monitoring started for device " + getDeviceId());
		}
	}

	/**
	 * Mirrors addListener: an unknown listener is ignored, and the handler stops only when the set
	 * becomes empty.
	 */
	public void removeListener(MonitorSampleListener listener) {
		final boolean last;
		synchronized (this) {
			if (!listeners.contains(listener)) {
				return;
			}
			listeners.remove(listener);
			last = listeners.size() == 0;
		}
		if (last
				&& (handler != null)) {
			handler.stopMonitoring();
			_log.debug("Device monitoring stopped for device " + getDeviceId());
		}
	}

	public boolean hasListeners() {
		return listeners.size() > 0;
	}

	private void notifyListeners(DeviceMonitorSample sample) {
		for (MonitorSampleListener listener : listeners) {
			listener.onNewSample(sample);
		}
	}

	public synchronized DeviceMonitorSample getLastSample() {
		if (samples.size() > 0) {
			return samples.getLast();
		} else {
			return null;
		}
	}

	/**
	 * Appends, then trims one sample from the front once the size goes past maxSamples. With
	 * maxSamples 3, adding a fourth sample drops the oldest.
	 */
	private void addSample(DeviceMonitorSample sample) {
		synchronized (this) {
			samples.add(sample);
			if (samples.size() > maxSamples) {
				samples.removeFirst();
			}
			batteryCategories.addAll(sample.getFoundBatteryCategories());
		}
	}

	private void storeAndNotify(DeviceMonitorSample sample) {
		addSample(sample);
		notifyListeners(sample);
	}

	/**
	 * The start marker is stored but listeners are not told about it. It takes part in the
	 * polling-interval check as the last sample, and getSamplesSince resets at it.
	 */
	public StartMonitoringSample newEmptySample() {
		StartMonitoringSample sample = new StartMonitoringSample();
		addSample(sample);
		return sample;
	}

	public synchronized boolean hasBatteryCategory(DeviceMonitorSampleType category) {
		return batteryCategories.contains(category);
	}

	/**
	 * Example: with an interval of 1000 ms and the last sample at 5000 ms, input at 5600 ms is
	 * dropped because 600 is less than 1000; input at 6000 ms is parsed.
	 */
	@Override
	public synchronized void addRawSample(Object roughSample) {
		if (!hasListeners()) {
			return;
		}

		Date currentTime = new Date();
		//Skip sample if it's too close to the previous sample
		DeviceMonitorSample lastSample = getLastSample();
		if ((lastSample != null)
				&& (currentTime.getTime() - lastSample.getTime().getTime() < getPollingInterval())) {
			return;
		}
		if (handler != null) {
			DeviceMonitorSample sample = handler.parseSample(roughSample);
			if (sample != null) {
				IBatteryMonitor batteryMonitor = null;
				// Only a sample with no battery categories is topped up. The probed data goes
				// through the same handler, and copyMeasurementsFrom keeps the values the sample
				// already has.
				if (!sample.doesContainBatteryInfo()
						&& (batteryMonitor = BatteryMonitorRegistry.getMonitor(deviceId)) != null) {
					MonitorData batteryData = new MonitorData();
					batteryMonitor.probe(batteryData);
					// The battery data is parsed by the same handler as the original sample.
					final DeviceMonitorSample batterySample = handler.parseSample(batteryData.getData());
					if (batterySample != null) {
						sample.copyMeasurementsFrom(batterySample);
					}
				}
				storeAndNotify(sample);
			}
		}
	}

	/**
	 * Returns the index of the first sample whose time is not before since, or the size if there
	 * is none, assuming samples are in time order as appended. The halving loop stops at the first
	 * midpoint older than since and otherwise pulls high down toward 0; the linear scan then moves
	 * forward. Example: times 10,20,30,40,50 and since 35 give mid 2 (30), and the scan stops at
	 * index 3.
	 */
	private int findSampleIndex(Date since) {
		int low = 0;
		int high = samples.size() - 1;
		int mid = 0;
		while (high > low) {
			mid = low + ((high - low) / 2);
			if(samples.get(mid).getTime().before(since)) {
				break;
			} else {
				high = mid;
			}
		}
		while ((mid < samples.size()) && samples.get(mid).getTime().before(since)) {
			mid++;
		}

		return mid;
	}

	/**
	 * Returns an empty string when no samples are stored. Otherwise the caller's packages list
	 * gets "total" inserted at index 0, so the rows carry total cpu and memory first.
	 */
	public synchronized String exportCsv(Date since, List<String> packages) {
		boolean hasTestState = MonitorRegistry.getInstance().hasTestStates();
		StringBuilder data = new StringBuilder();
		if (samples.size() > 0) {
			data.append("Date,cpu,memory,");
			for (String packageName : packages) {
				data.append("cpu-").append(packageName).append(",");
				data.append("memory-").append(packageName).append(",");
			}
			if (hasTestState) {
				data.append("TestState,");
			}
			data.append('\n');
			packages.add(0, "total");
			for (int i = findSampleIndex(since); i < samples.size(); i++) {
				DeviceMonitorSample sample = samples.get(i);
				SimpleDateFormat ft = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
				data.append(ft.format(sample.getTime()));
				data.append(',');
				for (String packageName : packages) {
					Map<DeviceMonitorSampleType, Double> pSample = sample.getPackageMeasurements(packageName);
					// A package that is absent from a sample becomes two empty cells, while an
					// absent metric for a present package becomes 0.0. This keeps every row
					// aligned with the header columns, each followed by a trailing comma.
					if (pSample == null) {
						data.append(",,");
					} else {
						Double cpu = pSample.get(DeviceMonitorSampleType.CPU);
						if (cpu == null) {
							cpu = 0.0;
						}
						data.append(cpu).append(",");
						Double memory = pSample.get(DeviceMonitorSampleType.MEMORY);
						if (memory == null) {
							memory = 0.0;
						}
						data.append(memory).append(",");
					}
				}
				if (hasTestState) {
					// The test state is the one in effect at the sample time, looked up from the
					// registry, and it is empty when the time is before the first state.
					data.append(MonitorRegistry.getInstance().getTestStateAt(sample.getTime())).append(",");
				}
				data.append('\n');
			}
		}
		return data.toString();
	}

	/**
	 * Example: stored A, start marker, B, C, all after since, yield [B, C]; samples before the
	 * last marker in range are discarded.
	 */
	public synchronized List<DeviceMonitorSample> getSamplesSince(Date since) {
		List<DeviceMonitorSample> results = new ArrayList<>();
		for (int i = findSampleIndex(since); i < samples.size(); i++) {
			DeviceMonitorSample sample = samples.get(i);
			if (sample.doesStandForStartMonitoring()) { // iterate over the samples till you encounter a startMonitoringSample
				results.clear();    // if you have encountered one, clear the previous results, we are interested
									// only in readings since the last startMonitoring
			} else {
				results.add(sample);
			}
		}
		return results;
	}

}
