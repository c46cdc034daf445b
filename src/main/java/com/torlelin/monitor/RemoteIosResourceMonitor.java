/*
 * Monitors an iOS device reached through a remote agent's management service rather than a local
 * connection. createIosService builds the client from the device's agent host and the configured
 * timeout, and start, stop, getAppsCache and the polling thread each create it on first need.
 * startMonitoring decides under the deviceId lock whether a new RemoteIosPollingThread is needed,
 * then asks the agent to collect, takes one immediate sample and starts the thread.
 * convertResourceInfo moves agent timestamps onto the local clock before samples reach the device
 * monitor.
 */
package com.torlelin.monitor;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.ResourceUsageSample;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

class RemoteIosResourceMonitor extends AbstractIosResourceMonitor {
	
	static final Logger _log = Logger.getLogger(RemoteIosResourceMonitor.class);
	/**
	 * Null until a caller first creates it, and stays null while the device or agent cannot be
	 * resolved; close releases it.
	 */
	IosDevicesService iosService = null;
	volatile Thread pollingThread = null;
	/**
	 * Whether the agent was told to collect since the last stop; the polling thread tells it while not.
	 */
	volatile boolean collecting = false;

	public RemoteIosResourceMonitor(String deviceId, DeviceMonitor deviceMonitor, AtomicLong pollInterval) {
		super(deviceId, deviceMonitor, pollInterval);
	}
	

	/**
	 * Returns null when the device is unknown, has no device info, or client creation throws, for
	 * example on a non-numeric port.
	 */
	final IosDevicesService createIosService() {
		final Device device = com.torlelin.device.adb.DeviceManager.getInstance().getDeviceBySerialNumber(deviceId);
		if (device == null) {
				return null;
		}
		final DeviceInfoImpl deviceInfo = device.getDeviceInfo();
		if (deviceInfo == null) {
			return null;
		}
		// The timeout is read from configuration on each creation.
		int defaultIosLogTimeout = ImageStudioConfiguration.getInstance2().getIntProperty(ProjectProperty.IOS_DEVICE_LOG_TIMEOUT);
		final String[] hostAndPort = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
		IosDevicesService theIosService = null;
		try {
			theIosService = AgentManagementClientFactory.createIosService(hostAndPort[0], Integer.parseInt(hostAndPort[1]), hostAndPort[2], defaultIosLogTimeout, deviceInfo.isSecured());
			return theIosService;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void startMonitoring() {
		//considering the case when startMonitoring called several times without stopping this monitor
		synchronized (deviceId) {
			// A thread found after a stop may be leaving its loop, so a fresh one takes its place and
			// the old one ends once it sees it is no longer the polling thread.
			final boolean stopped = stop;
			super.startMonitoring();
			// A live poller on a running monitor means repeated starts add no second thread.
			if (pollingThread != null && !stopped) {
				// already monitoring
				return;
			}
			pollingThread = new RemoteIosPollingThread(this, "RemoteIosDeviceMonitorHandler:PollingThread for device " + deviceId);
		}
		// Kept in a local because once the lock is released the field can be replaced by another
		// start or cleared by an exiting thread.
		final Thread newPollingThread = pollingThread;
		//Single sample
		if (iosService == null) {
			iosService = createIosService();
		}
		// Without a service, or when the agent does not answer, only the immediate sample is skipped.
		// The polling thread still starts, creates the service and starts collection when it can.
		if (iosService == null) {
			_log.warn("Exception caught during RemoteIosDeviceMonitorHandler start polling. Could not get iosService");
		} else {
			try{
				iosService.startDeviceResourceUsageInfo(deviceId);
				// Set only after the agent accepted the start, so a failure here leaves the
				// polling thread to retry it.
				collecting = true;
				IosDeviceResourceInfo lastResourceInfo = iosService.getDeviceLastResourceInfo(deviceId);
				Optional.ofNullable(lastResourceInfo).map(this::convertResourceInfo).ifPresent(deviceMonitor::addRawSample);
			} catch (Exception e) {
				_log.warn("Exception caught during RemoteIosDeviceMonitorHandler start polling", e);
			}
		}
		// Started after the immediate sample, outside the lock.
		newPollingThread.start();
	}

	final ResourceUsageSample convertResourceInfo(IosDeviceResourceInfo resourceInfo) {
		final Date mcTime = new Date();
		final Date agentTime = resourceInfo.getSystemTime();
		// Offset between local and agent clocks; e.g. local 100000 ms and agent 95000 ms give
		// 5000.
		final long clocksDiffInMillis = mcTime.getTime() - agentTime.getTime();
		final long measureTimeFromAgentClockInMillis = resourceInfo.getTime().getTime();
		// With that offset, a measurement taken at agent time 94000 ms is stamped 99000 ms
		// locally.
		final Date measureTime = new Date(measureTimeFromAgentClockInMillis + clocksDiffInMillis);
		return new ResourceUsageSample(measureTime, resourceInfo.getInfo());
	}

	@Override
	public void stopMonitoring() {
		//considering the case when stopMonitoring called several times
		synchronized (deviceId) {
			super.stopMonitoring();
			// Cleared under the lock so the next start or polling thread asks the agent to collect
			// again.
			collecting = false;
		}
		if (iosService == null) {
			// The service may be created here only to send the stop request.
			iosService = createIosService();
		}
		try {
			if (iosService != null) {
				iosService.stopDeviceResourceUsageInfo(deviceId);
			}
		} catch (Exception e) {
			_log.warn("Exception caught during RemoteIosDeviceMonitorHandler stop polling", e);
		} 
	}
	
	@Override
	public void close() {
		stopMonitoring();
		if (iosService != null) {
			// The client is closed only after stopMonitoring has used it for the stop request.
			AgentManagementClientFactory.closeClient(iosService);
		}
	}
	
	@Override
	protected Map<String, AppInfo> getAppsCache(String deviceId) {
		// On any failure the map is empty, so parseSample matches no process and records only the
		// device total.
		final Map<String, AppInfo> res = new HashMap<>();
		try {
			if (iosService == null) {
				iosService = createIosService();
			}
			if (iosService != null) {
				final List<IosApplicationInfo> iosAppsInfo = iosService.getApplicationsInfo(deviceId);
				for (IosApplicationInfo iosAppInfo : iosAppsInfo) {
					final String executableName = iosAppInfo.getBundleExecutable();
					// Apps without an executable name cannot be keyed and are left out.
					if (executableName == null || executableName.trim().isEmpty()) {
						continue;
					}
					AppInfo appInfo = new AppInfo(iosAppInfo.getBundleId(), iosAppInfo.getPath(), iosAppInfo.isDebug(), iosAppInfo.getVersion(),
									iosAppInfo.getUrlSchemes(), iosAppInfo.getBundleName(), iosAppInfo.getBundleDisplayName(), iosAppInfo.getBundleExecutable(), "unknown-bundle-version");
					// Lowercase keys match parseSample's lookups; a later app with the same
					// executable name replaces an earlier one.
					res.put(executableName.toLowerCase(), appInfo);
				}
			}
		} catch (Exception e) {
			_log.warn("Exception caught during RemoteIosDeviceMonitorHandler getDeviceAppsCache()", e);
		}
		return res;
	}

}
