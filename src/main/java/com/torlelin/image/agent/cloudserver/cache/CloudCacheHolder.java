package com.torlelin.image.agent.cloudserver.cache;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.cloudserver.CloudServerConnectivityInfo;
import com.torlelin.image.agent.cloudserver.CloudServerService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Single instance holding what the cloud server last answered: its devices (as cloud info and as
 * remote device records), the current user, the configuration, the licence answers, the
 * connectivity and the SIM cards of the devices. The poll methods ask the cloud server service
 * handed to activate; the get methods read what the last poll kept. Before activate, or while the
 * server is not connected, a poll empties what it keeps, so the cache shows the lost connection.
 */
public enum CloudCacheHolder {
	CACHE;

	private static final Logger log = Logger.getLogger(CloudCacheHolder.class);

	/**
	 * A poll that is not forced reuses a device list younger than this.
	 */
	private static final long DEVICES_FRESH_MILLIS = 5_000L;

	private volatile CloudServerService service;

	private final Map<String, CloudServerDeviceInfo> devicesInfo = new ConcurrentHashMap<>();
	private final Map<String, AgentDeviceRecord> remoteDevices = new ConcurrentHashMap<>();
	private final Set<String> releasedByAdmin = ConcurrentHashMap.newKeySet();
	private final Map<String, List<CloudServerSim>> devicesSims = new ConcurrentHashMap<>();
	private volatile long devicesPollTime = 0L;

	private volatile CloudServerUserInfo userInfo;
	private volatile Map<String, String> configuration = Collections.emptyMap();
	private volatile CloudServerLicenseInfo licenseExpiration;
	private volatile CloudServerLicenseInfo clientAccess;
	private volatile CloudServerConnectivityInfo connectivityInfo;

	public void activate(CloudServerService cloudServerService) {
		this.service = cloudServerService;
	}

	public boolean isConnectedToCloudServer() {
		CloudServerService s = service;
		return s != null && s.isConnectedToCloudServer();
	}

	// -- polls ------------------------------------------------------------------------------- //

	public void pollCloudServerDevicesInfo() {
		pollCloudServerDevicesInfo(false);
	}

	/**
	 * Replaces the cached device list with the server's non-offline devices. Unless forced, a list
	 * polled less than a few seconds ago is kept, so many lookups in a row make one request.
	 */
	public synchronized void pollCloudServerDevicesInfo(boolean force) {
		if (!force && System.currentTimeMillis() - devicesPollTime < DEVICES_FRESH_MILLIS) {
			return;
		}
		Set<CloudServerDeviceInfo> devices = ask(CloudServerService::getCloudServerNonOfflineDevices);
		if (devices == null) {
			devices = Collections.emptySet();
		}
		Map<String, CloudServerDeviceInfo> infoMap;
		Map<String, AgentDeviceRecord> deviceMap;
		try {
			infoMap = DeviceUtils.toInfoMap(devices);
			deviceMap = DeviceUtils.toDeviceMap(devices, ask(CloudServerService::getCloudServerAddress));
		} catch (IllegalStateException e) {
			log.warn("Cloud server reported one device twice, device list not updated: " + e.getMessage());
			return;
		}
		for (String deviceId : devicesInfo.keySet()) {
			if (!infoMap.containsKey(deviceId)) {
				releasedByAdmin.remove(deviceId);
			}
		}
		infoMap.values().forEach(this::markReleasedByAdmin);
		devicesInfo.keySet().retainAll(infoMap.keySet());
		devicesInfo.putAll(infoMap);
		remoteDevices.keySet().retainAll(deviceMap.keySet());
		remoteDevices.putAll(deviceMap);
		devicesPollTime = System.currentTimeMillis();
	}

	public void pollUserInfo() {
		userInfo = ask(CloudServerService::getCloudServerUserInfo);
	}

	public void pollCloudServerConfiguration() {
		Map<String, String> config = ask(CloudServerService::getCloudServerConfiguration);
		configuration = config == null ? Collections.emptyMap() : new HashMap<>(config);
	}

	public void pollCloudServerLicenseExpiration() {
		licenseExpiration = ask(CloudServerService::getCloudServerLicenseExpiration);
	}

	public CloudServerLicenseInfo pollCloudServerClientAccess() {
		clientAccess = ask(CloudServerService::getCloudServerClientAccess);
		return clientAccess;
	}

	public void pollCloudServerConnectivityInfo() {
		connectivityInfo = ask(CloudServerService::getCloudServerConnectivityInfo);
	}

	/**
	 * Fetches the SIM cards of each cached device; a device the server answers nothing for keeps
	 * none.
	 */
	public void pollCloudServerDevicesSimCardInfo() {
		devicesSims.keySet().retainAll(devicesInfo.keySet());
		for (String deviceId : devicesInfo.keySet()) {
			List<CloudServerSim> sims = ask(s -> s.getAllSimCardForAgent(deviceId));
			if (sims == null) {
				devicesSims.remove(deviceId);
			} else {
				devicesSims.put(deviceId, sims);
			}
		}
	}

	/**
	 * The service's answer, or null with no service, no connection, or a failed call (logged).
	 */
	private <T> T ask(Function<CloudServerService, T> call) {
		CloudServerService s = service;
		if (s == null) {
			return null;
		}
		try {
			return s.isConnectedToCloudServer() ? call.apply(s) : null;
		} catch (RuntimeException e) {
			log.warn("Cannot get information from cloud server " + e.getMessage());
			return null;
		}
	}

	// -- updates pushed by the server ------------------------------------------------------ //

	/**
	 * Keeps the update for a device that is registered here, with the local device's info in its
	 * remote record.
	 */
	public void updateDeviceInfo(DeviceInfoImpl localDeviceInfo, CloudServerDeviceInfo deviceInfo) {
		putDeviceInfo(deviceInfo, localDeviceInfo);
	}

	public void updateDeviceInfo(CloudServerDeviceInfo deviceInfo) {
		putDeviceInfo(deviceInfo, DeviceUtils.toDeviceInfo(deviceInfo));
	}

	/**
	 * An update reporting the device offline drops it, as the non-offline device list would.
	 */
	private synchronized void putDeviceInfo(CloudServerDeviceInfo deviceInfo, DeviceInfoImpl info) {
		String deviceId = deviceInfo.getDeviceId();
		if ("offline".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
			devicesInfo.remove(deviceId);
			remoteDevices.remove(deviceId);
			releasedByAdmin.remove(deviceId);
			return;
		}
		markReleasedByAdmin(deviceInfo);
		devicesInfo.put(deviceId, deviceInfo);
		String host = ask(CloudServerService::getCloudServerAddress);
		if (host != null) {
			remoteDevices.put(deviceId, DeviceUtils.createRemoteDevice(host, deviceInfo, info));
		}
	}

	/**
	 * A device that the cached info showed reserved by the current user and that the new info
	 * shows with no owner was released on the server, not here; it stays marked until it is owned
	 * again.
	 */
	private void markReleasedByAdmin(CloudServerDeviceInfo newInfo) {
		String deviceId = newInfo.getDeviceId();
		if (newInfo.getOwnerUsername() != null) {
			releasedByAdmin.remove(deviceId);
			return;
		}
		CloudServerDeviceInfo oldInfo = devicesInfo.get(deviceId);
		CloudServerUserInfo user = userInfo;
		if (oldInfo != null && user != null && oldInfo.getOwnerUsername() != null
				&& oldInfo.getOwnerUsername().equals(user.getUsername())) {
			releasedByAdmin.add(deviceId);
		}
	}

	// -- cached values ----------------------------------------------------------------------- //

	public CloudServerDeviceInfo getCloudServerDeviceInfo(String deviceId) {
		return deviceId == null ? null : devicesInfo.get(deviceId);
	}

	public AgentDeviceRecord getCloudServerRemoteDevice(String deviceId) {
		return deviceId == null ? null : remoteDevices.get(deviceId);
	}

	public Collection<AgentDeviceRecord> getCloudServerRemoteDevices() {
		return Collections.unmodifiableCollection(remoteDevices.values());
	}

	public boolean isDeviceReleasedByAdmin(String deviceId) {
		return deviceId != null && releasedByAdmin.contains(deviceId);
	}

	public CloudServerUserInfo getCloudServerUserInfo() {
		return userInfo;
	}

	public Map<String, String> getCloudServerConfiguration() {
		return configuration;
	}

	/**
	 * Only an access the server allowed counts; none polled yet is no access.
	 */
	public boolean isClientHaveAccess() {
		return clientAccess == CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
	}

	/**
	 * Before the first poll, or with no server, the info of a disconnected client.
	 */
	public CloudServerConnectivityInfo getCloudServerConnectivityInfo() {
		CloudServerConnectivityInfo info = connectivityInfo;
		return info == null ? CloudServerConnectivityInfo.createDisconnected() : info;
	}
}
