package com.torlelin.monitor;

import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.IosUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls resource usage from a locally attached device through InstrumentsConnection.
 */
public class LocalIosResourceMonitor extends AbstractIosResourceMonitor {
	
	static final Logger _log = LoggerFactory.getLogger(LocalIosResourceMonitor.class);
	volatile Thread pollingThread = null;
	

	public LocalIosResourceMonitor(String deviceId, DeviceMonitorInterface deviceMonitor, AtomicLong pollInterval) {
		super(deviceId, deviceMonitor, pollInterval);
	}

	@Override
	public void startMonitoring() {
		//considering the case when startMonitoring called several times without stopping this monitor
		synchronized (deviceId) {
			// The pollingThread check is made under the deviceId lock, which the polling thread
			// also takes when it clears the field on exit. A thread found after a stop may be leaving
			// its loop, so a fresh one takes its place and the old one ends once it sees it is no
			// longer the polling thread.
			final boolean stopped = stop;
			super.startMonitoring();
			if (pollingThread != null && !stopped) {
				// already monitoring
				return;
			}
			pollingThread = new LocalIosPollingThread(this, "LocalIosDeviceMonitorHandler for device " + deviceId);
		}
		final Thread newPollingThread = pollingThread;
		//Single sample
		final InstrumentsConnection instrumentsConnectionWrapper = InstrumentsConnection.getInstrumentsConnection(deviceId);
		// Without a connection only the immediate sample is skipped. The polling thread still
		// starts and retries every round.
		if (instrumentsConnectionWrapper == null) {
			_log.debug("Failed to start iOS resource usage collection. could not get instrumentsConnectionWrapper");
		} else {
			try {
				instrumentsConnectionWrapper.startResourceUsageMonitoring();
				// Takes one sample at once, so data exists before the first poll interval passes.
				Optional.ofNullable(instrumentsConnectionWrapper.takeResourceUsageSample()).ifPresent(deviceMonitor::addRawSample);
			} catch (Exception e1) {
				_log.debug("Failed to start iOS resource usage collection", e1);
			}
		}
		newPollingThread.start();
	}
	

	@Override
	public void stopMonitoring() {
		//considering the case when stopMonitoring called several times
		synchronized (deviceId) {
			super.stopMonitoring();
		}
		try {
			// Errors are only logged at debug level, so stopping never throws to the caller.
			InstrumentsConnection.getInstrumentsConnection(deviceId).stopResourceUsageMonitoring();
		} catch (Exception e) {
			_log.debug("Failed to stop iOS resource usage collection", e);
		}
	}

	@Override
	protected Map<String, AppInfo> getAppsCache(String deviceId) {
		return IosUtils.getExecutablesMap(deviceId);
	}

	@Override
	public void close() {
		stopMonitoring();
	}

}
