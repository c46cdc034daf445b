package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.licenseutil.LicenseManager3;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The agent's link to the cloud server configured in the settings ("cloudserver.list", read
 * through CloudServerSettingsStore): one CloudServerLogic session per server address (the
 * connection string), the listeners told when a session is added or removed, and the calls the
 * cloud server controller forwards to the configured server. After an authentication failure the
 * access is blocked, so that no more calls go out with the refused credentials, until another
 * server or other credentials are configured.
 */
public class CloudServerClient {
	private static final Logger log = Logger.getLogger(CloudServerClient.class);
	private static final String NOT_CONFIGURED = "Cloud Server is not configured";
	private static final CloudServerClient instance = new CloudServerClient();

	/**
	 * Read by CloudServerLogic before each call to the server.
	 */
	public static volatile boolean accessBlocked = false;

	private final Map<String, CloudServerLogic> sessions = new ConcurrentHashMap<>();
	private final Collection<CloudServerListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String blockedAddress;
	private volatile String tokens;
	private final Map<String, Boolean> reservedStates = new ConcurrentHashMap<>();
	/** The address whose settings are being checked on this thread. */
	private final ThreadLocal<String> checkedAddress = new ThreadLocal<>();

	public static CloudServerClient getInstance() {
		return instance;
	}

	public void addListener(CloudServerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CloudServerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells a listener about the sessions that are open already.
	 */
	public void register(CloudServerListener listener) {
		sessions.forEach(listener::cloudServerAdded);
	}

	/**
	 * The credentials were refused: when they are the configured server's, no more calls go to it
	 * until the configuration changes. A settings check of another server that is refused blocks
	 * nothing.
	 */
	public void onAuthenticationFailure() {
		String address = getCloudServerAddress();
		String refused = checkedAddress.get() == null ? address : checkedAddress.get();
		if (address == null || !address.equals(refused)) {
			log.warn("Cloud server refused the credentials of the checked settings");
			return;
		}
		if (!accessBlocked) {
			log.warn("Cloud server refused the credentials, access to it is blocked until the configuration changes");
		}
		blockedAddress = address;
		accessBlocked = true;
	}

	/**
	 * The tokens of the signed-in user, as the cloud server last reported them.
	 */
	public void setTokens(String tokens) {
		this.tokens = tokens;
	}

	public String getTokens() {
		return tokens;
	}

	/**
	 * The connection string of the configured cloud server, or null when none is configured.
	 */
	public String getCloudServerAddress() {
		ConnectionSettings settings = new CloudServerSettingsStore().getConfiguration();
		String address = settings == null || settings.getHost() == null ? null : settings.toString();
		if (accessBlocked && address != null && !address.equals(blockedAddress)) {
			accessBlocked = false;
		}
		return address;
	}

	public String getActiveServerKey() {
		return getCloudServerAddress();
	}

	/**
	 * The session for a server address, opened on first use.
	 */
	public synchronized CloudServerLogic getCloudServerLogic(String address) {
		if (address == null) {
			throw new IllegalStateException(NOT_CONFIGURED);
		}
		CloudServerLogic logic = sessions.get(address);
		if (logic == null) {
			logic = CloudServerLogic.fromSettings(new ConnectionSettings(address));
			sessions.put(address, logic);
			for (CloudServerListener listener : listeners) {
				listener.cloudServerAdded(address, logic);
			}
		}
		return logic;
	}

	private CloudServerLogic getLogic() {
		return getCloudServerLogic(getCloudServerAddress());
	}

	public boolean isConnectedToCloudServer() {
		String address = getCloudServerAddress();
		return address != null && !accessBlocked && getCloudServerLogic(address).isConnected();
	}

	public synchronized void removeCloudServer(String address) {
		if (address != null && address.equals(getCloudServerAddress())) {
			new CloudServerSettingsStore().removeConfiguration();
		}
		CloudServerLogic logic = address == null ? null : sessions.remove(address);
		if (logic != null) {
			logic.close();
			for (CloudServerListener listener : listeners) {
				listener.cloudServerRemoved(address, logic);
			}
		}
	}

	public CloudServerConnectivityInfo getConnectivityInfo(ConnectionSettings settings) {
		if (settings == null || settings.getHost() == null) {
			return CloudServerConnectivityInfo.createDisconnected();
		}
		checkedAddress.set(settings.toString());
		try {
			return getCloudServerLogic(settings.toString()).checkConnection(false);
		} finally {
			checkedAddress.remove();
		}
	}

	public CloudServerUserInfo getCloudServerUserInfo(String address) {
		return getCloudServerLogic(address).getCurrentUser();
	}

	public CloudServerLicenseInfo getCloudServerLicenseExpiration() {
		return getLogic().checkLicenseExpiration();
	}

	/**
	 * Whether the cloud server lets this client in, given whether its licence is a restricted one.
	 */
	public CloudServerLicenseInfo getCloudServerClientAccess(String address) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("isRestrictedClient", String.valueOf(isRestrictedClient()));
		parameters.put("productVersion", LicenseManager3.getInstance().getVersion());
		return getCloudServerLogic(address).checkLicense(parameters);
	}

	public boolean isRestrictedClient() {
		return LicenseManager3.getInstance().isRestricted();
	}

	public Map<String, String> getCloudServerConfiguration() {
		return getLogic().getCloudServerConfiguration();
	}

	/**
	 * The server's devices whose status is other than "offline".
	 */
	public List<CloudServerDeviceInfo> getNonOfflineDevices(String address) {
		return getCloudServerLogic(address).getDevices().stream()
				.filter(device -> !"offline".equals(device.getDeviceStatus()))
				.collect(Collectors.toList());
	}

	public List<CloudServerApplicationInfo> getCloudApplications() {
		return new ArrayList<>(getLogic().getApplications());
	}

	public List<CloudServerApplicationInfo> getAllCloudApplications() {
		return new ArrayList<>(getLogic().getAllApplications());
	}

	public boolean loadSimToDevice(String deviceId, CloudServerSim sim) {
		try {
			getLogic().loadSimToDevice(deviceId, sim);
			return true;
		} catch (RuntimeException e) {
			log.error("Cannot load SIM card to device " + deviceId + ": " + e.getMessage(), e);
			return false;
		}
	}

	public boolean unloadSimFromDevice(String deviceId) {
		try {
			getLogic().unloadSimFromDevice(deviceId);
			return true;
		} catch (RuntimeException e) {
			log.error("Cannot unload SIM card from device " + deviceId + ": " + e.getMessage(), e);
			return false;
		}
	}

	public List<CloudServerSim> getAllSimCardForAgent(String agentId) {
		return getLogic().getAllSimCardForAgent(agentId);
	}

	/**
	 * The cloud server's user information carries no password expiry, so no warning is due.
	 */
	public boolean isPasswordAboutToExpire() {
		return false;
	}

	public void sendLatestDevicesInteractions(Map<String, Date> lastInteractions) {
		getLogic().sendLatestDevicesInteractions(lastInteractions);
	}

	public List<CloudServerMssbTerminal> getCloudServerMssbTerminal(String cloudSerial) {
		return getLogic().listMssbDevices(cloudSerial);
	}

	public List<CloudServerNVProfile> getNVProfiles() {
		return new ArrayList<>(getLogic().getNVProfiles());
	}

	public void receiveIncomingCallForDevice(String deviceId, String phoneNumber, int duration) {
		getLogic().receiveIncomingCallForDevice(deviceId, phoneNumber, duration);
	}

	public void receiveIncomingSMSForDevice(String deviceId, String phoneNumber, String message) {
		getLogic().receiveIncomingSMSForDevice(deviceId, phoneNumber, message);
	}

	/**
	 * "host:port:username" of the configured cloud server, or null when none is configured or it
	 * names no user.
	 */
	public String getPrincipal() {
		ConnectionSettings settings = new CloudServerSettingsStore().getConfiguration();
		return settings == null ? null : principalOf(settings);
	}

	private static String principalOf(ConnectionSettings settings) {
		if (settings.getHost() == null || settings.getUserName() == null || settings.getUserName().isEmpty()) {
			return null;
		}
		return settings.getHost() + ":" + settings.getPort() + ":" + settings.getUserName();
	}

	/**
	 * The open session of the given principal; the configured server's session when none matches.
	 */
	public CloudServerLogic getLogic(String principal) {
		if (principal != null) {
			for (Map.Entry<String, CloudServerLogic> session : sessions.entrySet()) {
				if (principal.equals(principalOf(new ConnectionSettings(session.getKey())))) {
					return session.getValue();
				}
			}
		}
		return getLogic();
	}

	public String getActiveServer() {
		return getActiveServerKey();
	}

	public String getClusterName() {
		return getActiveServerKey();
	}

	public String getCurrentId() {
		return getActiveServerKey();
	}

	public CloudServerLogic getClusterClient(String address) {
		return getCloudServerLogic(address);
	}

	public CloudServerLogic getService(String address) {
		return getCloudServerLogic(address);
	}

	/**
	 * The connection string of the configured cloud server, or null when none is configured.
	 */
	public String getCloudServerUrl() {
		return getCloudServerAddress();
	}

	public String getConnectionString() {
		return getCloudServerAddress();
	}

	public CloudServerConnectivityInfo forSettings(ConnectionSettings settings) {
		return getConnectivityInfo(settings);
	}

	/**
	 * The session of the configured server, or null when none is configured or access is blocked.
	 */
	public CloudServerLogic getConnection() {
		String address = getCloudServerAddress();
		return address == null || accessBlocked ? null : getCloudServerLogic(address);
	}

	public CloudServerConnectionStatus getConnectionState(String address) {
		if (address == null || accessBlocked) {
			return CloudServerConnectionStatus.DISCONNECTED;
		}
		return getCloudServerLogic(address).isConnected() ? CloudServerConnectionStatus.CONNECTED
				: CloudServerConnectionStatus.DISCONNECTED;
	}

	/**
	 * The address of the configured server, whose devices the agent lists: a session opened to
	 * check other settings, or of a server configured before, is none of them.
	 */
	public List<String> getAgentUrls() {
		List<String> addresses = new ArrayList<>();
		String address = getCloudServerAddress();
		if (address != null) {
			addresses.add(address);
		}
		return addresses;
	}

	public List<CloudServerDeviceInfo> getDeviceInfos(String address) {
		return new ArrayList<>(getCloudServerLogic(address).getDevices());
	}

	/**
	 * Marks the device reserved when the cloud cache shows it owned by this user, and tells the
	 * listeners when that differs from what was last seen of it (or it is seen reserved first).
	 */
	public void updateDeviceInfo(DeviceInfoImpl deviceInfo) {
		CloudServerLogic logic = getConnection();
		boolean reserved = logic != null && logic.isDeviceReservedByMeCached(deviceInfo.getSerialNumber());
		deviceInfo.setReserved(reserved);
		Boolean before = reservedStates.put(deviceInfo.getSerialNumber(), reserved);
		if (before == null ? reserved : before != reserved) {
			for (CloudServerListener listener : listeners) {
				if (reserved) {
					listener.cloudServerDeviceReserved(deviceInfo);
				} else {
					listener.cloudServerDeviceReleased(deviceInfo);
				}
			}
		}
	}

	public void reserveDevice(AgentDeviceRecord device) {
		getLogic().reserveDevice(device.getServerDeviceInfo());
	}

	public void releaseDevice(AgentDeviceRecord device, boolean shouldUpdateCache) {
		getLogic().releaseDevice(device.getServerDeviceInfo(), shouldUpdateCache);
	}

	/**
	 * With onlyIfReservedForMe, a device that this user does not hold is left as it is.
	 */
	public void releaseDevice(AgentDeviceRecord device, boolean onlyIfReservedForMe, boolean shouldUpdateCache) {
		CloudServerLogic logic = getLogic();
		if (!onlyIfReservedForMe || logic.isDeviceReservedForMe(device.getServerDeviceInfo())) {
			logic.releaseDevice(device.getServerDeviceInfo(), shouldUpdateCache);
		}
	}

	public byte[] getSigningDataFor(String keyHash) {
		return getLogic().getSigningDataFor(keyHash);
	}

	/**
	 * Sends the outcome of a test request (its status and, when one was published, the report
	 * address) to the cloud server, in the login project of the configured server.
	 */
	public void updateReportInfo(String requestId, String url, String status) {
		ConnectionSettings settings = new CloudServerSettingsStore().getConfiguration();
		Map<String, String> report = new LinkedHashMap<>();
		report.put("status", status);
		if (url != null) {
			report.put("url", url);
		}
		getLogic().setReportToTestRequest(new Gson().toJson(report),
				settings == null ? null : settings.getLoginProjectId(), requestId);
	}
}
