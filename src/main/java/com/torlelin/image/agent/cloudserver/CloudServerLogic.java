/*
 * Connects the desktop client to a remote cloud server through a facade and forwards device,
 * reservation, application, license, profile, SIM and audio requests to it. Most forwarding
 * methods first call checkNotBlocked, which throws while CloudServerClient.accessBlocked is set.
 * On BadCredentialsException or LockedException they report the authentication failure to
 * CloudServerClient.getInstance() and rethrow. Reservation checks compare a device's owner
 * username, owner host and owner project with this object's username, local hostname or IP, and
 * login project. checkConnection refreshes the connected flag, the username and the static server
 * version, and several calls pick older or newer facade methods by server version. File transfers,
 * keystore uploads and the access key go through a new CloudServerAPICaller built from the same
 * fields.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.AudioLineInfo;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerProjectInfo;
import com.torlelin.cloudserver.api.CloudServerReservationInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.cloudserver.api.NVStats;
import com.torlelin.cloudserver.api.RestrictedAppInfo;
import com.torlelin.device.AppInfo2;
import com.torlelin.device.DeviceType;
import com.torlelin.device.block.ActivityBlock;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.EdtWarningProxy;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.VersionUtils;

import imagestudio.model.ReservationSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.remoting.RemoteInvocationFailureException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;

/**
 * One object per server connection. fromSettings builds a new one on each call unless
 * work-only-locally is set. getInstance keeps one lazily built object with no host, so its
 * reconnect never creates a facade.
 */
public class CloudServerLogic {
	private static final Logger _log = Logger
			.getLogger(CloudServerLogic.class);

	/**
	 * Created on the first getInstance call and returned unchanged after that.
	 */
	private static CloudServerLogic instance = null;

	/**
	 * Static, so it is shared by all instances. checkConnection sets it as soon as getVersion
	 * succeeds, and releaseDevice reads it; it stays null until a check has succeeded.
	 */
	private static String serverVersion;
	/**
	 * Passed to CloudServerClientFactory.create: 600000 ms is ten minutes for reads, and 10000 ms
	 * is ten seconds to connect.
	 */
	private static final int readTimeoutMillis = 600000;
	private static final int connectTimeoutMillis = 10000;
	/**
	 * Read once when the class loads. When true, fromSettings returns the shared host-less
	 * instance instead of connecting, and a failure to read the property yields false.
	 */
	public static final boolean workOnlyLocally = readWorkOnlyLocally();
	/**
	 * After the first connection error has been logged at error level, later failures in
	 * checkConnection log at warn or not at all. A successful server exchange resets it, and
	 * logCloudError uses it to choose between error and warn.
	 */
	private boolean connectionErrorLogged = false;
	private boolean isSecure;
	
	/**
	 * The constructor sets this to true before any check. checkConnection and ping then overwrite
	 * it with the real outcome.
	 */
	private boolean connected;

	private String serverHost;
	private String serverPort;
	private String username;
	private String localHostname;
	private String localIp;

	/**
	 * Project chosen at login. isProjectMatching treats null or "0" as matching no project-owned
	 * device, and an empty string as matching any project.
	 */
	private String loginProjectId;

	private CloudServerFacade facade;

	/**
	 * Holds the token when useTokenAuth is true, otherwise a password that may be encrypted. It is
	 * handed unchanged to CloudServerAPICaller and CloudServerConnection.
	 */
	private String auth;

	private boolean useTokenAuth;

	/**
	 * Fetched from the server on the first getAccessKey call and reused while it is non-null.
	 */
	private String accessKey;

	/**
	 * Null until isSinglePort first succeeds. After that the answer is fixed for the life of this
	 * object.
	 */
	private Boolean singlePort = null;
	
	/**
	 * Null until isSecureSinglePort first succeeds, then fixed the same way.
	 */
	private Boolean secureSinglePort = null;

	/**
	 * Fields are assigned before reconnect because reconnect reads host, port and credentials from
	 * them. The default reservation time is fetched next, and it needs the facade built by
	 * reconnect. A failure there is only logged. The local host lookup comes last, and its
	 * IllegalStateException makes construction fail.
	 */
	private CloudServerLogic(String serverHost, String serverPort,
			String username, String password, boolean isSecure, String loginProjectId, boolean useTokenAuth) {
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.username = username;
		this.auth = password;
		this.useTokenAuth = useTokenAuth;
		this.isSecure = isSecure;
		this.loginProjectId = loginProjectId;
		// useCached=true is passed straight to CloudServerClientFactory.setCredentials.
		reconnect(true);
		this.connected = true;
		applyDefaultReservationTime();
		initLocalHostInfo();
	}

	/**
	 * Uses the user info held in CloudCacheHolder.CACHE, not a fresh server call.
	 */
	public static boolean isCurrentUserAdmin() {
		return isAdmin(CloudCacheHolder.CACHE.getCloudServerUserInfo());
	}

	/**
	 * Exact, case-sensitive match on "Admin" or "ProjectAdmin". getRole() must not return null,
	 * because equals is called on it.
	 */
	public static boolean isAdmin(CloudServerUserInfo userInfo) {
		return userInfo.getRole().equals("Admin") ||
			   userInfo.getRole().equals("ProjectAdmin");
	}

	/**
	 * The hostname becomes the reservation owner host in reserveDevice and reserveDeviceForMe, and
	 * both values are matched in isOwnerHost. Each lookup failure becomes an IllegalStateException
	 * without its cause.
	 */
	private void initLocalHostInfo() {
		try {
			localHostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(
					"Could not retrieve hostname for local machine");
		}
		try {
			localIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(
					"Could not retrieve ip address for local machine");
		}
	}

	/**
	 * The numeric port is stored as a string here and parsed back to an int in reconnect.
	 */
	public static CloudServerLogic fromSettings(ConnectionSettings settings) {
		return workOnlyLocally ? getInstance() : new CloudServerLogic(
				settings.getHost(), String.valueOf(settings.getPort()),
				settings.getUserName(), settings.getAuth(), settings.isSecure(),
				settings.getLoginProjectId(), settings.isTokenAuth());
	}

	/**
	 * The instance built here has a null host and port, so reconnect leaves its facade null.
	 */
	public static CloudServerLogic getInstance() {
		if (instance == null) {
			instance = new CloudServerLogic(null, null, null, null, false, null, false);
		}
		return instance;
	}

	/**
	 * Does nothing when host or port is null. Otherwise it builds a new facade, wraps it with
	 * EdtWarningProxy and registers credentials: the token alone, or username, password, login
	 * project and useCached. Any Throwable is logged at warn level and never rethrown, so callers
	 * cannot tell whether the facade was replaced.
	 */
	public void reconnect(boolean useCached) {
		try {
			if (serverHost != null && serverPort != null) {
				// A non-numeric port throws NumberFormatException here, which the outer catch
				// logs.
				facade = createFacade(Integer.parseInt(serverPort));
				facade = EdtWarningProxy.newInstance(facade);

				if (useTokenAuth) {
					CloudServerClientFactory.setCredentials(auth);
				} else {
					String password;

					try {
						// If decryption throws, auth is treated as a plain password. This is
						// logged at debug level under the application manager, and otherwise at
						// warn level with the stack trace.
						password = EncryptUtils
								.decrypt(auth, "ENCRYPTION_KEY_PLACEHOLDER");
					} catch (Exception e) {
						if (AppConfig.useApplicationManager) {
							_log.debug("Could not decrypt password. Assuming plain password");
						} else {
							_log.warn("Assuming plain password", e);
						}
						password = auth;
					}

					CloudServerClientFactory.setCredentials(username, password, loginProjectId, useCached);
				}

			}
		} catch (Throwable t) {
			_log.warn(t.getMessage(), t);
		}
	}

	private CloudServerFacade createFacade(int serverPort) {
		return CloudServerClientFactory.create(serverHost, serverPort,
				connectTimeoutMillis, readTimeoutMillis, isSecure);
	}

	/**
	 * A null user, or a getTokens call that throws a RuntimeException, clears the client's tokens
	 * instead of leaving older ones.
	 */
	private void applyTokens(CloudServerUserInfo userInfo, CloudServerClient client) {
		if (userInfo == null) {
			client.setTokens(null);
		} else {
			try {
				client.setTokens(userInfo.getTokens());
			} catch (RuntimeException e) {
				client.setTokens(null);
			}
		}
	}

	/**
	 * Publishes the server's default reservation length to ReservationSettings. Any Throwable,
	 * including a block or auth failure, is logged with its message only.
	 */
	private void applyDefaultReservationTime() {
		try {
			int defaultReservationTimeInMinutes = getDefaultReservationTimeInMinutes();
			ReservationSettings.setDefaultReservationTime(defaultReservationTimeInMinutes);
		} catch (Throwable t) {
			_log.warn("Can't change default reservation time: "
					+ t.getMessage());
		}
	}

	/**
	 * Makes one getDevices round trip and keeps the devices that pass all three ownership tests.
	 * Duplicates are merged by the device info's equals and hashCode.
	 */
	public Set<CloudServerDeviceInfo> getReservedDevicesForMe() {
		return getDevices().stream().filter(this::isDeviceReservedForMe)
				.collect(Collectors.toSet());
	}

	public boolean isReservedForMe(String deviceId) {
		return isReservedForMeCached(deviceId, false, false);
	}

	/**
	 * Determines whether the device with the given id is reserved for this user and this instance of Image Studio and
	 * tries to reserve it, according to parameters passed that may also include getting entire device list from
	 * cloud server or using CACHE object to get information from
	 * @param deviceId
	 * @param tryReserve - true if need to try to reserve after getting data about the devices
	 * @param useCache - true if will get the list of devices from CACHE and not from cloud server
	 */
	public boolean isReservedForMeCached(String deviceId, boolean tryReserve, boolean useCache) {
		_log.debug("Starting CloudServerLogic isReservedForMe: device id: " + deviceId + " tryReserve: " + tryReserve + " useCache: " + useCache);

		// Without the cache, the whole answer, including any reservation attempt, comes from a
		// fresh device list.
		if (!useCache)
		{
			return isReservedForMeFromCloud(deviceId, tryReserve);
		}
		else
		{
			// Execution path that get the information from cloud server separately and
			// not refreshed each time
			logDebug("CloudServerLogic isReservedForMe: Will get cloud server device info from CACHE. Device id: " + deviceId);
			// Returns null for a device the cache does not know, and this method then returns
			// false.
			CloudServerDeviceInfo cloudServerDeviceInfo = CloudCacheHolder.CACHE.getCloudServerDeviceInfo(deviceId);
			if (cloudServerDeviceInfo != null && isDeviceReservedForMe(cloudServerDeviceInfo))
			{
				logDebug("CloudServerLogic isReservedForMe: Found in CACHE that device is reserved to me. Device id: " + deviceId);
				// reserveDeviceForMe acts only when the owner host is "NO_HOST", so a device
				// already held by this host is left alone.
				if (tryReserve) {
					// if the device is free and need to reserve the device
					reserveDeviceForMe(deviceId, cloudServerDeviceInfo);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Issues call to cloud server to get the list of devices.
	 * Determines whether the device with the given id is reserved for this user and this instance of Image Studio and
	 * tries to reserve it.
	 * @param deviceId
	 * @param tryReserve - true if need to try to reserve after getting data about the devices
	 */
	public boolean isReservedForMeFromCloud(String deviceId, boolean tryReserve) {
		logDebug("Starting CloudServerLogic isReservedForMeFromCloud. Device id: " + deviceId + " tryReserve: " + tryReserve);
		// In application-manager mode with a selected device, this list holds only that device
		// (see getDevices), so other ids are never found.
		Collection<CloudServerDeviceInfo> devices = getDevices();
		logDebug("CloudServerLogic isReservedForMeFromCloud. Number of devices found: " + devices.size());
		// deviceId must be non-null because equals is called on it. The first device with that id
		// that also passes isDeviceReservedForMe wins.
		Optional<CloudServerDeviceInfo> myDevice = devices.stream()
				.filter(deviceInfo -> deviceId.equals(deviceInfo
						.getDeviceId()))
				.filter(this::isDeviceReservedForMe)
				.findFirst();
		if (myDevice.isPresent()) {
			logDebug("CloudServerLogic isReservedForMeFromCloud. Found device reserved to me, device id: " + deviceId);
			if (tryReserve) {
				reserveDeviceForMe(deviceId, myDevice.get());
			}
			return true;
		}
		return false;
	}

	/**
	 * Claims only a reservation that has no host yet ("NO_HOST") by setting the current
	 * reservation host to the local hostname. Any Throwable from that call is discarded, so
	 * callers still report the device as reserved.
	 */
	private void reserveDeviceForMe(String deviceId, CloudServerDeviceInfo cloudServerDeviceInfo) {
		logDebug("CloudServerLogic reserveDeviceForMe Device id: " + deviceId + " Owner host: " + cloudServerDeviceInfo.getOwnerHost());
		if ("NO_HOST".equals(cloudServerDeviceInfo
				.getOwnerHost())) {
			// if the device is free and need to reserve the device
			try {
				_log.info("Will setCurrentReservationHost on cloud server. Device id: " + deviceId + " Local hostname: " + localHostname);
				facade.setCurrentReservationHost(deviceId,
						localHostname);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Reads only the cache and checks only that some owner username exists. It ignores who the
	 * owner is, the host and the project.
	 */
	public boolean isDeviceReserved(String deviceId)
	{
		CloudServerDeviceInfo cloudServerDeviceInfo = CloudCacheHolder.CACHE.getCloudServerDeviceInfo(deviceId);
		if (cloudServerDeviceInfo!= null && hasOwner(cloudServerDeviceInfo))
			return true;
		return false;
	}

	/**
	 * Reads only the cache and checks the user and project but not the host. A device held by this
	 * user on another machine therefore counts as reserved by me.
	 */
	public boolean isDeviceReservedByMeCached(String deviceId)
	{
		CloudServerDeviceInfo cloudServerDeviceInfo = CloudCacheHolder.CACHE.getCloudServerDeviceInfo(deviceId);
		if (cloudServerDeviceInfo!= null && isOwnedByMe(cloudServerDeviceInfo))
			return true;
		return false;
	}


	/**
	 * All three checks must pass. For example, user "u" on host "PC1" in project "5" matches a
	 * device owned by "u" with host "NO_HOST" and project 5, but not one owned by "u" on host
	 * "PC2".
	 */
	public boolean isDeviceReservedForMe(CloudServerDeviceInfo cloudServerDeviceInfo)
	{
		if (isOwnerServerUser(cloudServerDeviceInfo) && isOwnerHost(cloudServerDeviceInfo)
				&& isProjectMatching(cloudServerDeviceInfo))
		{
			logDebug("CloudServerLogic isReservedForMe for device: "+cloudServerDeviceInfo.getDeviceId() + " is true");
			return true;
		}
		else
		{
			logDebug("CloudServerLogic isReservedForMe for device: "+cloudServerDeviceInfo.getDeviceId() + " is false");
			return false;
		}
	}

	/**
	 * Case-sensitive comparison. username must be non-null, and it can be replaced by
	 * checkConnection with the server's spelling.
	 */
	private boolean isOwnerServerUser(CloudServerDeviceInfo cloudServerDeviceInfo) {
		logDebug("CloudServerLogic isDeviceOwnerIsServerUser. Server username: " + username + " Owner username: " + cloudServerDeviceInfo.getOwnerUsername());
		return username.equals(cloudServerDeviceInfo
				.getOwnerUsername());
	}

	/**
	 * The owner host is upper-cased and compared with "NO_HOST", the upper-cased local hostname
	 * and the local IP as is. Owner host "build-pc" matches local hostname "BUILD-PC", while
	 * "NO_HOST" matches any machine. The owner host must be non-null.
	 */
	private boolean isOwnerHost(CloudServerDeviceInfo cloudServerDeviceInfo) {
		logDebug("CloudServerLogic isDeviceOwnerIsHostUser: Local hostname: " + localHostname + " Local IP: " + localIp + " Cloud Owner host: " + cloudServerDeviceInfo.getOwnerHost());
		return Arrays
				.asList("NO_HOST", localHostname.toUpperCase(),
						localIp)
				.contains(cloudServerDeviceInfo.getOwnerHost().toUpperCase());
	}

	/**
	 * Determines if the cloud device is owned and does not handle the host and the project id.
	 * @param cloudServerDeviceInfo - specific device info
	 * @return true if the device has an owner username in its info, false otherwise
	 */
	public boolean hasOwner(CloudServerDeviceInfo cloudServerDeviceInfo) {
		// Checking only the owner username
		if (cloudServerDeviceInfo.getOwnerUsername() == null || cloudServerDeviceInfo.getOwnerUsername().isEmpty())
			return false;
		return true;
	}

	/**
	 * Determine if the device is owned by me.
	 * This method does not check the owner host.
	 * @param cloudServerDeviceInfo - specific device info
	 */
	public boolean isOwnedByMe(CloudServerDeviceInfo cloudServerDeviceInfo)
	{
		// Same user and a matching project. The host is deliberately left out, unlike
		// isDeviceReservedForMe.
		if (isOwnerServerUser(cloudServerDeviceInfo) && isProjectMatching(cloudServerDeviceInfo))
			return true;
		return false;
	}

	/**
	 * Evaluated in order: no owner project means any login matches. A null or "0" login project
	 * matches nothing. An empty login project matches any owner project. Otherwise the strings
	 * must be equal: owner 42 matches login "42" but not "7".
	 */
	private boolean isProjectMatching(CloudServerDeviceInfo cloudServerDeviceInfo) {
		String ownerProjectId = getOwnerProjectId(cloudServerDeviceInfo);

		logDebug("Reservation project id: " + ownerProjectId + " Login project id: " + loginProjectId);

		if (ownerProjectId == null)
		{
			return true;
		}

		if (loginProjectId == null || loginProjectId.equals("0"))
		{
			return false;
		}

		return loginProjectId.isEmpty() || loginProjectId.equals(ownerProjectId);
	}

	/**
	 * An exception from the getter is treated as no project. A value such as 42L becomes "42" for
	 * the string comparison in isProjectMatching.
	 */
	private String getOwnerProjectId(CloudServerDeviceInfo cloudServerDeviceInfo) {
		Long ownerProjectIdLong = null;

		try {
			ownerProjectIdLong = cloudServerDeviceInfo.getOwnerProjectId();
		} catch (Exception e) {
		}

		if (ownerProjectIdLong == null) {
			return null;
		}

		return String.valueOf(ownerProjectIdLong);
	}

	public CloudServerConnectivityInfo getConnectionStatus() {
		return checkConnection(false);
	}

	/**
	 * With a null facade it reports DISCONNECTED with no account status. Otherwise it reads the
	 * version and current user, maps the account status to an error, and classifies exceptions
	 * into connection errors. It then stores the connected flag and, when connected, loads the
	 * user's projects to decide between CONNECTED and NEED_TO_SELECT_PROJECT.
	 */
	public CloudServerConnectivityInfo checkConnection(boolean inImageStudioInitTimeRightNow) {
		boolean connectedTmp = false;
		String version = null;
		CloudServerUserInfo userInfo = null;
		CloudServerConnectionError accountStatus = null;
		if (facade != null) {
			try {
				//if not after IS launch first time check
				if (!inImageStudioInitTimeRightNow) {
					// At startup the first check skips the block test, so a blocked flag cannot
					// stop the initial connection attempt.
					checkNotBlocked();
				}
				version = facade.getVersion();

				// When the version falls outside what VersionUtils.isBetween accepts for
				// "0.0".."9.4", the facade and credentials are rebuilt with cached credentials
				// before the user is read.
				if (!VersionUtils.isBetween(version, "0.0", "9.4")) {
					reconnect(true);
				}

				// Stored before the user lookup, so the version is kept even if getCurrentUser
				// fails next.
				serverVersion = version;
				try {
					userInfo = facade.getCurrentUser();
					// Replaces the configured username with the server's, and later ownership
					// checks compare against that value.
					username = userInfo.getUsername();

				} catch (Exception e) {
					_log.error("Could not get current user info from cloud");
					throw e;
				}

				// Checked in order: Expired, New, NonAdminUnlicensed, then zero projects. Only
				// when none of them applies does the check count as connected. A null project
				// count skips the zero-project test.
				if ("Expired".equals(userInfo.getAccountStatus())) {
					accountStatus = CloudServerConnectionError.ACCOUNT_EXPIRED;
				} else if ("New".equals(userInfo.getAccountStatus())) {
					accountStatus = CloudServerConnectionError.ACCOUNT_TEMPORARY;
				} else if ("NonAdminUnlicensed".equals(userInfo.getAccountStatus())) {
					accountStatus = CloudServerConnectionError.ACCOUNT_NEEDS_ADMIN_PACKAGE;
				} else if (userInfo.getNumberOfProjects() != null && userInfo.getNumberOfProjects() == 0) {
					accountStatus = CloudServerConnectionError.NOT_ASSIGNED_TO_PROJECT;
				} else {
					connectedTmp = true;
					if (!connected) {
						_log.info("Cloud server at " + getServerHost() + " is connected, version: " + version);
					}
				}

				// Reset even when the account status is an error, because the server itself
				// answered.
				connectionErrorLogged = false;
			} catch (LockedException e) {
				// A locked account logs at error level the first time and at warn level after
				// that, then reports the authentication failure.
				accountStatus = CloudServerConnectionError.ACCOUNT_LOCKED;
				if (!connectionErrorLogged) {
					_log.error("Cannot connect to cloud server " + e.getMessage());
					connectionErrorLogged = true;
				}
				else {
					_log.warn("Cannot connect to cloud server: " + e.getMessage());
				}
				version = null;
				CloudServerClient.getInstance().onAuthenticationFailure();
			} catch (Exception e) {
				// Classified in order: an "admin license package" message, "status code = 401" in
				// the cause's message, a GeneralSecurityException as the cause's cause, and
				// anything else. Only the first two report an authentication failure.
				if (e.getMessage() != null && e.getMessage().contains("admin license package")) {
					accountStatus = CloudServerConnectionError.ACCOUNT_NEEDS_ADMIN_PACKAGE;
					CloudServerClient.getInstance().onAuthenticationFailure();
				}
				else if (e.getCause() != null && e.getCause().getMessage() != null
						&& e.getCause().getMessage().contains("status code = 401")) {
					accountStatus = CloudServerConnectionError.BAD_CREDENTIALS;
					CloudServerClient.getInstance().onAuthenticationFailure();
				}
				else if (e.getCause() != null && e.getCause().getCause() instanceof GeneralSecurityException)
				{
					accountStatus = CloudServerConnectionError.SECURITY_EXCEPTION;
					if (e.getCause().getCause() instanceof CertificateException)
					{
						// Logged here with the stack trace, and the flag is set so the generic
						// error log below is skipped for certificate failures.
						_log.error("unable to find valid certification path to requested target", e);
						connectionErrorLogged = true;
					}
				}
				else {
					// Assuming diff type of connection error
					accountStatus = CloudServerConnectionError.GENERAL_FAILURE;
				}
				if (!connectionErrorLogged) {
					_log.error("Cannot connect to cloud server " + e.getMessage());
					connectionErrorLogged = true;
				}
				version = null;
			}
		}
		// Written on every path, so a null facade or any failure leaves the object disconnected.
		connected = connectedTmp;

		Collection<CloudServerProjectInfo> allProjects = null;
		CloudServerProjectInfo connectedProject = null;
		CloudServerConnectionStatus connectionState;
		if (connected) {
			// finding connected project name
			try {
				// More than one project and no login project means the user must choose one. A
				// null project count throws when unboxed and lands in the catch below, which
				// reports CONNECTED.
				if (userInfo != null && userInfo.getNumberOfProjects() > 1 && userInfo.getLoginProjectId() == null) {
					connectionState = CloudServerConnectionStatus.NEED_TO_SELECT_PROJECT;
					allProjects = facade.getCurrentUserProjects();

					String lastLoginProjectId = null;
					try {
						// A null last-login project makes toString throw, which is ignored, so no
						// project is preselected.
						lastLoginProjectId = userInfo.getLastLoginProjectId().toString();
					} catch (Exception e) {
					}
					for (CloudServerProjectInfo project : allProjects) {
						if (project.getId().equals(lastLoginProjectId)) {
							connectedProject = project;
							break;
						}
					}

				} else {
					allProjects = facade.getCurrentUserProjects();
					connectionState = CloudServerConnectionStatus.CONNECTED;
				}
			} catch (Exception e) {
				// Any failure while loading projects still reports CONNECTED, with allProjects
				// possibly left null.
				_log.warn("Probably connecting to older cloud version: " + e.getMessage());
				connectionState = CloudServerConnectionStatus.CONNECTED;
			}
		} else {
			connectionState = CloudServerConnectionStatus.DISCONNECTED;
		}

		// The server text is host and port joined by a colon, for example host "h" and port "80"
		// give "h:80".
		return new CloudServerConnectivityInfo(connectionState, accountStatus, getServerHost() + ":" + getServerPort(), allProjects, connectedProject);
	}

	/**
	 * The finally block writes the outcome to connected on every path. An exception, including one
	 * from a null facade, gives false.
	 */
	public boolean ping() {
		boolean result = false;
		try {
			result = facade.getVersion() != null;
		} catch (Exception e) {
			return false;
		} finally {
			connected = result;
		}
		return result;
	}

	/**
	 * Looks up the instance that CloudServerClient holds for its currently active server key.
	 */
	public static CloudServerLogic getSessionInstance() {
		CloudServerClient client = CloudServerClient.getInstance();
		return client.getCloudServerLogic(client.getActiveServerKey());
	}

	private static boolean readWorkOnlyLocally() {
		try {
			return ImageStudioConfiguration.getInstance().getBoolean(
					ProjectProperty.WORK_ONLY_LOCALLY);
		} catch (Throwable t) {
			_log.error("Could not read app-property "
					+ ProjectProperty.WORK_ONLY_LOCALLY.toString());
			return false;
		}
	}

	/**
	 * Raised as an InternalException with the "USER_INPUT_ERROR" code while
	 * CloudServerClient.accessBlocked is set.
	 */
	private void checkNotBlocked() {
		if (CloudServerClient.accessBlocked) {
			throw new InternalException(null, "Access to Cloud Server was blocked", "USER_INPUT_ERROR");
		}
	}

	/**
	 * Does nothing when no facade was ever built, as for the host-less instance.
	 */
	public void close() {
		if (facade != null)
		{
			CloudServerClientFactory.closeClient(facade);
		}
	}

	/**
	 * The device info is updated locally to this user and host before the remote call. If the call
	 * fails with a non-auth exception, the old user and host are restored and the ownership start
	 * and end are set to null. Authentication errors are rethrown without restoring the fields.
	 */
	public void reserveDevice(CloudServerDeviceInfo devInfo) {
		String previousOwnerUsername = devInfo.getOwnerUsername();
		String previousOwnerHost = devInfo.getOwnerHost();

		devInfo.setOwnerUsername(getUsername());
		devInfo.setOwnerHost(localHostname);
		devInfo.setCurrentTimeInMillis(new DateTime().getMillis());

		try {
			checkNotBlocked();
			facade.reserveDevice(devInfo.getDeviceId(),
					devInfo.getOwnerUsername(), devInfo.getOwnerHost(),
					devInfo.getOwnershipStart(), devInfo.getOwnershipEnd(),
					System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (Exception e) {
			devInfo.setOwnerUsername(previousOwnerUsername);
			devInfo.setOwnerHost(previousOwnerHost);
			devInfo.setOwnershipStart(null);
			devInfo.setOwnershipEnd(null);
			throw e;
		}
	}

	/**
	 * Uses the version stored by the last checkConnection. A version in "0.0".."8.6" gets the call
	 * without the cache flag, and a null version uses the newer call. Non-auth exceptions are
	 * printed and not rethrown, so callers cannot see them.
	 */
	public void releaseDevice(CloudServerDeviceInfo info, boolean shouldUpdateCache) {
		try {
			checkNotBlocked();
			boolean olderVersion = serverVersion != null && VersionUtils.isBetween(serverVersion, "0.0", "8.6");
			if (olderVersion) {
				facade.releaseDevice(info.getDeviceId(),
						info.getOwnerUsername(), info.getOwnerHost(), System.currentTimeMillis());
			} else {
				facade.releaseDevice(info.getDeviceId(),
						info.getOwnerUsername(), info.getOwnerHost(), System.currentTimeMillis(), shouldUpdateCache);
			}
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions other than the two auth types propagate unchanged.
	 */
	public void uninstallCloudApplication(String agentId, String bundleId,
			boolean keepData) {
		try {
			checkNotBlocked();
			facade.uninstallCloudApplication(agentId, bundleId, keepData);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public String getBundleId(String appName, String deviceId) {
		try {
			checkNotBlocked();
			return facade.getBundleIdForApplication(appName, deviceId);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	/**
	 * Returns a status value instead of throwing on ordinary failures. A NoSuchMethodException
	 * cause marks the server as incompatible, and anything else means the license could not be
	 * checked. Neither case logs the stack trace.
	 */
	public CloudServerLicenseInfo checkLicenseExpiration() {
		CloudServerLicenseInfo ret;
		try {
			checkNotBlocked();
			ret = facade.checkLicenseExpiration();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (Exception e) {

			if (e.getCause() != null
					&& e.getCause() instanceof NoSuchMethodException) {
				_log.error("Cannot check license on cloud server, cloud server version is incompatible");
				ret = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
			} else {
				_log.error("Cannot check license on cloud server");
				ret = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
			}
		}
		return ret;
	}

	/**
	 * Same mapping as checkLicenseExpiration, but the exception is logged with its stack trace.
	 */
	public CloudServerLicenseInfo checkLicense(Map<String, String> licenses) {
		CloudServerLicenseInfo ret;
		try {
			checkNotBlocked();
			ret = facade.checkLicense(licenses);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (Exception e) {
			if (e.getCause() != null
					&& e.getCause() instanceof NoSuchMethodException) {
				_log.error(
						"Cannot check license on cloud server, cloud server version is incompatible",
						e);
				ret = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
			} else {
				_log.error("Cannot check license on cloud server", e);
				ret = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
			}
		}
		return ret;
	}

	/**
	 * Any non-auth failure counts as supported, so a server that cannot answer never blocks the
	 * client.
	 */
	public boolean isClientVersionSupported(String myVersion) {
		try {
			checkNotBlocked();
			return facade.isClientVersionSupported(myVersion);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (Exception e) {
			// if the call for specific version failed, maybe the cloud is on
			// pre 8.7 version
			_log.info("Couldn't verify cloud's support, assuming a version under 8.7");
			return true;
		}
	}

	/**
	 * On failure it returns an empty list, and logs only while connected so an offline server does
	 * not flood the log.
	 */
	public Collection<CloudServerApplicationInfo> getApplications() {
		Collection<CloudServerApplicationInfo> appl = new LinkedList<CloudServerApplicationInfo>();
		try {
			checkNotBlocked();
			appl = facade.getApplications();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (Exception e) {
			if (isConnected()) {
				logCloudError(e);
			}
		}
		return appl;
	}
	
	/**
	 * A RemoteInvocationFailureException falls back to getApplications. Other failures return an
	 * empty list.
	 */
	public Collection<CloudServerApplicationInfo> getAllApplications() {
		Collection<CloudServerApplicationInfo> appl = new LinkedList<CloudServerApplicationInfo>();
		try {
			checkNotBlocked();
			appl = facade.getAllApplications();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		} catch (RemoteInvocationFailureException e) {
			appl = getApplications();
		} catch (Exception e) {
			if (isConnected()) {
				logCloudError(e);
			}
		}
		return appl;
	}

	/**
	 * Logs only the message, never the stack. This method does not set connectionErrorLogged, so
	 * it keeps logging at error level until checkConnection sets the flag.
	 */
	private void logCloudError(Exception e) {
		if (!connectionErrorLogged) {
			_log.error("Cannot get cloud applications");
		}
		else {
			_log.warn("Cannot get cloud applications: " + e.getMessage());
		}
	}

	/**
	 * A custom keystore is allowed only when instrumenting. Servers in the "0.0".."11.1" range get
	 * the older call, which takes neither the app name nor a keystore. Newer servers get a
	 * keystore handle uploaded first, or null when there is no keystore.
	 */
	public void installCloudApplication(String file, String cloudAppName, String bundleId, boolean instrument,
										boolean keepDataChecked, KeystoreConfig keystoreConfig) {
		if (keystoreConfig != null && !instrument) {
			throw new RuntimeException(
					"Custom Key Store can be used only when instrumenting");
		}

		try {
			checkNotBlocked();

			// Supporting installCloudApplication with custom keystore for cloud server 11.1 and later
			if (VersionUtils.isBetween(facade.getVersion(), "0.0", "11.1")) {
				facade.installCloudApplication(file, bundleId,
						instrument, keepDataChecked);
			} else {
				String keystoreHandle = null;

				if (keystoreConfig != null) {
					keystoreHandle =
							buildKeystoreHandle(
									keystoreConfig.getKeystorePath(),
									keystoreConfig.getKeystorePassword(),
									keystoreConfig.getKeyAlias(),
									keystoreConfig.getKeyPassword());
				}

				facade.installCloudApplicationByNameAndVersion(file, cloudAppName, bundleId,
						instrument, keepDataChecked, keystoreHandle);
			}

		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	/**
	 * Version tiers are tested in order. The "0.0".."10.4" range gets the two-argument call, which
	 * ignores keepData and instrument. The "10.4".."10.4" range adds keepData. Anything else gets
	 * instrument and keepData, plus an uploaded keystore handle when one is given.
	 */
	public void installCloudApplicationByID(long applicationId, String devId, boolean instrument,
			boolean keepDataChecked, KeystoreConfig keystoreConfig) {
		if (keystoreConfig != null && !instrument) {
			throw new RuntimeException(
					"Custom Key Store can be used only when instrumenting");
		}

		try {
			checkNotBlocked();
			String version = facade.getVersion();
			if (VersionUtils.isBetween(version, "0.0", "10.4")) {
				if (keepDataChecked) {
					_log.warn("Using older cloud server - keepData parameter will be ignored - false will be used instead. Cloud server version:" + version);
				}
				facade.installCloudApplicationByID(applicationId, devId);
			} else if (VersionUtils.isBetween(version, "10.4", "10.4")) {
				facade.installCloudApplicationByID(applicationId, devId, keepDataChecked);
			} else {
				// Support for extended parameters
				if (keystoreConfig != null) {
					String keystoreHandle =
							buildKeystoreHandle(
									keystoreConfig.getKeystorePath(),
									keystoreConfig.getKeystorePassword(),
									keystoreConfig.getKeyAlias(),
									keystoreConfig.getKeyPassword());
					facade.installCloudApplicationByID(applicationId, devId, instrument,
							keepDataChecked, keystoreHandle);
				} else {
					facade.installCloudApplicationByID(applicationId, devId, instrument,
							keepDataChecked);
				}
			}
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	/**
	 * Under the application manager with a selected device, only that device is requested and
	 * returned as a one-element list. Otherwise the full list is requested. The current time goes
	 * with both requests.
	 */
	public Collection<CloudServerDeviceInfo> getDevices()
    {
		try
		{
			checkNotBlocked();
			String agentId = DeviceSelection.getInstance().getSelectedDevice();

			if (AppConfig.useApplicationManager && agentId != null) {
				Collection<CloudServerDeviceInfo> devices = new ArrayList<>();
				devices.add(facade.getDevice(agentId, System.currentTimeMillis()));
				return devices;
			}
			else {
				return facade.getDevices(System.currentTimeMillis());
			}
		}
		catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void updateDeviceInfo(CloudServerDeviceInfo cloudDevice) {
		try {
			checkNotBlocked();
			facade.updateDeviceInfo(cloudDevice);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public Collection<CloudServerReservationInfo> getDeviceReservations(AgentDeviceRecord record) {
		try {
			checkNotBlocked();
			return facade.getDeviceReservations(record
				.getDeviceId(), System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void deleteReservation(AgentDeviceRecord record,
			DateTime ownershipStart, DateTime ownershipEnd) {
		try {
			checkNotBlocked();
			facade.deleteReservation(record.getDeviceId(), ownershipStart, ownershipEnd, System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void setReportToTestRequest(String text, String projectId, String executionId) {
		try {
			checkNotBlocked();
			facade.setReportToTestRequest(text, projectId, executionId);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public byte[] getSigningDataFor(String keyHash) {
		try {
			checkNotBlocked();
			return facade.getSigningDataFor(keyHash);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	/**
	 * Unlike most calls, this skips the block check. The finally block applies tokens on every
	 * path, so any failure clears the client's tokens before the exception propagates.
	 */
	public CloudServerUserInfo getCurrentUser() {
		CloudServerUserInfo userInfo = null;
		CloudServerClient client = CloudServerClient.getInstance();

		try {
			userInfo = facade.getCurrentUser();
		} catch (BadCredentialsException | LockedException e) {
			_log.error("Could not get current user info from cloud");
			client.onAuthenticationFailure();
			throw e;
		} finally {
			applyTokens(userInfo, client);
		}

		return userInfo;
	}

	/**
	 * Servers in the "0.0".."11.4" range report whole hours, which are converted to minutes: 2
	 * hours gives 120. Newer servers report minutes directly.
	 */
	private int getDefaultReservationTimeInMinutes() {
		try {
			checkNotBlocked();
			if (VersionUtils.isBetween(facade.getVersion(), "0.0", "11.4")) {
				int hours = facade.getDefualtReservationTimeInHours();
				return hours * 60;
			}
			return facade.getDefaultReservationTimeInMinutes();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public Map<String, String> getCloudServerConfiguration() {
		try {
			checkNotBlocked();
			return facade.getCloudServerConfiguration();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void cancelProfileApply(String deviceId, String profileID) {
		try {
			checkNotBlocked();
			facade.cancelProfileApply(deviceId, profileID);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void applyProfile(String deviceId, String projectId, String executionId,
			String nvProfileId) {
		try {
			checkNotBlocked();
			facade.applyProfile(deviceId, projectId, executionId, nvProfileId);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public Collection<CloudServerNVProfile> getNVProfiles() {
		try {
			checkNotBlocked();
			return facade.getNVProfiles();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public String extractRemoteLangfiles(AppInfo2 appDescription, DeviceType currentType) {
		try {
			checkNotBlocked();
			return facade.extractRemoteLangfilesForApplication(
					appDescription.getAppName(), currentType.name());
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

    /**
     * In single-port mode each path is the server host and port plus the line's path: host "h",
     * port "8090" and path "/in" give "h:8090/in". Otherwise each line's own host and port are
     * joined.
     */
    public AudioLineInfo getAudioLineInfo(String deviceId) {
		try {
			checkNotBlocked();
			AudioLineInfo audioLineInfo = facade.getAudioLineInfo(deviceId);
			if (isSinglePort()) {
				audioLineInfo.setInLineFullPath(getServerHost() + ":" + getServerPort()
						+ audioLineInfo.getInLineAudioPath());
				audioLineInfo.setOutLineFullPath(getServerHost() + ":" + getServerPort()
						+ audioLineInfo.getOutLineAudioPath());
			}
			else {
				audioLineInfo.setInLineFullPath(audioLineInfo.getInLineAudioHost() + ":" + audioLineInfo.getInLineAudioPort());
				audioLineInfo.setOutLineFullPath(audioLineInfo.getOutLineAudioHost() + ":" + audioLineInfo.getOutLineAudioPort());
			}
			return audioLineInfo;
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public NVStats getNVStats(String appBundle) {
		try {
			checkNotBlocked();
			return facade.getNVStats(appBundle);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void sendLatestDevicesInteractions(Map<String, Date> latestDevices) {
		try {
			checkNotBlocked();
			facade.sendLastDevicesInteractions(latestDevices);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public boolean isSupportDataCollectionAllowed() {
		try {
			checkNotBlocked();
			return facade.isCollectSupportDataAllowedForAnyUser();
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	/**
	 * A null or empty result yields a zero-length activity array rather than null. Each restricted
	 * app becomes one ActivityBlock, in the collection's order.
	 */
	public BlockInstractions getRestrictedActivities() {
		try {
			checkNotBlocked();
			Collection<RestrictedAppInfo> result = facade.getCurrentUserAndroidRestrictedApplications();
			BlockInstractions restrictActivities = new BlockInstractions();
			if (result == null || result.isEmpty()) {
				restrictActivities.setActivities(new ActivityBlock[0]);
				return restrictActivities;
			}
			ActivityBlock[] activities = result
												.stream()
												.map(this::toActivityBlock)
												.collect(Collectors.toList())
												.toArray(new ActivityBlock[0]);
			restrictActivities.setActivities(activities);

			return restrictActivities;
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	private ActivityBlock toActivityBlock(RestrictedAppInfo restrictedApp) {
		ActivityBlock activityBlock = new ActivityBlock();
		activityBlock.setActivityText(restrictedApp.getText());
		activityBlock.setMatchType(restrictedApp.getMatchType());
		// The restricted app's reaction becomes the block's action.
		activityBlock.setAction(restrictedApp.getReaction());
		return activityBlock;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLocalHostname() {
		return localHostname;
	}

	public void setLocalHostname(String localHostname) {
		this.localHostname = localHostname;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getLoginProjectId() {
		return loginProjectId;
	}

	public void setLoginProjectId(String loginProjectId) {
		this.loginProjectId = loginProjectId;
	}

	/**
	 * True only when this object's port string equals the server's "single-port" setting and the
	 * application manager is off. Port "8090" and setting "8090" give true. If the configuration
	 * call throws, nothing is stored and the next call tries again.
	 */
	public boolean isSinglePort() {
		if (singlePort == null) {
			singlePort = getServerPort().equals(getCloudServerConfiguration().get("single-port"))
					&& !AppConfig.useApplicationManager;
		}
		return singlePort;
	}

	public boolean isSecureSinglePort() {
		if (secureSinglePort == null) {
			// parseBoolean gives false for a missing setting or any value other than "true",
			// ignoring case.
			secureSinglePort = Boolean.parseBoolean(getCloudServerConfiguration().get("secure-single-port"));
		}

		return secureSinglePort;
	}

	public List<CloudServerSim> getAllSimCardForAgent(String agentId) {
		try {
			checkNotBlocked();
			return facade.getAllSimCardForAgent(agentId);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public List<CloudServerMssbTerminal> listMssbDevices(String deviceId) {
		try {
			checkNotBlocked();
			return facade.listMssbDevicesForDHM(deviceId);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void loadSimToDevice(String deviceId, CloudServerSim sim) {
		try {
			checkNotBlocked();
			facade.loadSimToDevice(deviceId, sim);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void unloadSimFromDevice(String deviceId) {
		try {
			checkNotBlocked();
			facade.unLoadSimToDevice(deviceId);
		} catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	public void makeSureIosDeviceInitialized(String deviceId) {
		try {
			checkNotBlocked();
			facade.makeSureIosDeviceInitialized(deviceId);
		}  catch (BadCredentialsException | LockedException e) {
			CloudServerClient.getInstance().onAuthenticationFailure();
			throw e;
		}
	}

	/**
	 * Each call builds a new CloudServerAPICaller from the current fields, so setter changes apply
	 * to later calls.
	 */
	public File downloadFile(File targetDir, String fileName, boolean isOffline) {
		return new CloudServerAPICaller(serverHost, serverPort, username, auth, isSecure, loginProjectId, useTokenAuth)
				.downloadFile(targetDir, fileName, isOffline);
	}

	/**
	 * Sends the application to the cloud server, which instruments it for the device (or strips
	 * the instrumentation), and returns the file it sends back.
	 */
	public File downloadApplication(File appFile, String deviceSerialNumber, boolean instrument) {
		return new CloudServerAPICaller(serverHost, serverPort, username, auth, isSecure, loginProjectId, useTokenAuth)
				.instrumentIpa(appFile, deviceSerialNumber, instrument);
	}

	/**
	 * Uploads the keystore and key details and returns the handle string the server gives back,
	 * which install calls then pass on.
	 */
	public String buildKeystoreHandle(String keystorePrivateKey, String keystorePassword,
								   String privateKeyAlias, String privateKeyPassword) {
		return new CloudServerAPICaller(serverHost, serverPort, username, auth, isSecure, loginProjectId, useTokenAuth)
				.uploadCustomKeystore(keystorePrivateKey, keystorePassword,
						privateKeyAlias, privateKeyPassword);
	}

	/**
	 * The log line comes after the call, so nothing is logged if informAboutConnection throws.
	 */
	public void informCloudAboutConnection() {
		boolean useCloudLicense = LicenseManager.getInstance().isCloudLicense();
		new CloudServerAPICaller(serverHost, serverPort, username, auth, isSecure, loginProjectId, useTokenAuth)
				.informAboutConnection(
						useCloudLicense, LicenseManager.getInstance().getLicenseInfo());

		_log.info("Inform cloud server about connection. Should use cloud license: " + useCloudLicense);
	}

	/**
	 * Registers only when the live version is outside "0.0".."11.1", and either single-port mode
	 * is off or the monitoring-with-single-port property is false.
	 */
	public void registerWithAgent() {
		if (!VersionUtils.isBetween(facade.getVersion(), "0.0", "11.1") &&
				(!isSinglePort() || !ImageStudioConfiguration.getInstance().getBoolean(ProjectProperty.MONITORING_WITH_SINGLE_PORT))) {
			// only for 11.1 and above
			CloudServerConnection.getInstance().connect(serverHost, serverPort, username, auth, isSecure, loginProjectId, useTokenAuth);
		}
	}

	public boolean isAgentConnected() {
		return CloudServerConnection.getInstance().isConnected();
	}

	/**
	 * Only the block check runs here. No authentication-failure reporting wraps these two
	 * call-injection methods.
	 */
	public void receiveIncomingCallForDevice(String deviceId, String phoneNumber, int delay) {
		checkNotBlocked();
		facade.initiateCallToDevice(deviceId, phoneNumber, "http://nowhere.in.particular/", delay);
	}

	public void receiveIncomingSMSForDevice(String deviceId, String phoneNumber, String msgContent) {
		checkNotBlocked();
		facade.initiateSMSToDevice(deviceId, phoneNumber, msgContent, "http://nowhere.in.particular/");
	}

	/**
	 * Only a non-null key is kept, so a null result is fetched again on the next call.
	 */
	public String getAccessKey() {
		if (accessKey == null) {
			accessKey = new CloudServerAPICaller(serverHost, serverPort, username, auth,
					isSecure, loginProjectId, useTokenAuth).getAccessKey();
		}
		return accessKey;
	}

	/**
	 * Writes only under the application manager, at debug level, prefixed with "GRID - ".
	 */
	public static void logDebug(String logText)
	{
		if (AppConfig.useApplicationManager)
		{
			_log.debug("GRID - "+logText);
		}
	}

	/**
	 * Goes straight to the facade, with no block check and no authentication-failure handling.
	 */
	public void startPcapCapture(String deviceId, String intent) {
		facade.startPcapCapture(deviceId, intent);
	}

	public void stopPcapCapture(String deviceId, String sessionId) {
		facade.stopPcapCapture(deviceId, sessionId);
	}
}
