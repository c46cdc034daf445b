/*
 * Wraps one cloud server connection, built from a URL, a port, a user name and an encrypted
 * password, and answers device, application and licence queries through its facade. The
 * constructor builds the facade only when both URL and port are given; EMPTY has neither, so its
 * facade stays null. A device counts as owned when its owner user name and owner host match this
 * manager's user name and the local host name read at construction. checkConnection probes the
 * server version and keeps the connected flag. The static errorLogged flag makes only the first
 * failure in a row log a full stack trace.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.utils.EncryptUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloudDeviceManager {

	/**
	 * Built with no URL or port, so no facade is created, and checkConnection on it returns a
	 * DISCONNECTED session.
	 */
	public static final CloudDeviceManager EMPTY = new CloudDeviceManager(null, null, null, null, false);
	private static Logger log = Logger.getLogger(CloudDeviceManager.class);
	
	/** facade is created only if properties are filled */
	public CloudServerFacade facade;
	public String username;
	/**
	 * Local host name, compared with a device's owner host to decide ownership.
	 */
	String hostName;
	/**
	 * Last connection state seen by checkConnection; a change to true triggers the "connected" log
	 * line.
	 */
	public boolean connected;
	private String serverUrl;
	private String port;
	private String encryptedPassword;
	private boolean secure;

	public CloudDeviceManager(String serverUrl, String port, String username, String encryptedPassword, boolean secure) {
		this.serverUrl = serverUrl;
		this.port = port;
		this.username = username;
		this.encryptedPassword = encryptedPassword;
		this.secure = secure;
		try {
			if (serverUrl != null && port != null) {
				// The port must parse as an integer; a NumberFormatException is caught below and
				// only logged, which leaves facade null.
				facade = CloudServerClientFactory.create(serverUrl, Integer.parseInt(port), 10000, 30000, secure);
				String password = EncryptUtils.decrypt(encryptedPassword, "texprhyxy");
				// Credentials go through a static factory call made after the facade is created.
				CloudServerClientFactory.setCredentials(username, password);
			}
		} catch (Throwable e) {
			log.warn(e.getMessage(), e);
		}
		// Because connected starts true, the first successful checkConnection does not log the
		// connected message; only a recovery after a failure does.
		connected = true;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Unlike facade errors, a missing local host name aborts construction, because the
			// ownership checks need it.
			throw new IllegalStateException("could not retrieve hostname for local machine");
		}

	}

	public final Collection<CloudServerDeviceInfo> getDevices() {
		return facade.getDevices(System.currentTimeMillis());
	}

	public final Collection<CloudServerApplicationInfo> getApplications() {
		// Starts as an empty list, so a failed query returns an empty collection rather than null.
		Collection<CloudServerApplicationInfo> r = new LinkedList<CloudServerApplicationInfo>();
		try {
			r = facade.getApplications();
		} catch(Exception e) {
			// errorLogged is shared with checkConnection: once a connection failure has been
			// logged in full, application failures log only a one-line warning.
			if (!errorLogged) {
				log.error("Cannot get cloud applications", e);
			}
			else {
				log.warn("Cannot get cloud applications: " + e.getMessage());
			}
		}
		return r;
	}

	public final CloudServerLicenseInfo getLicenseInfo() {
		CloudServerLicenseInfo r;
		try {
			r = facade.checkLicenseExpiration();
		} catch(Exception e) {
			// A NoSuchMethodException cause is taken to mean the server lacks this call and maps
			// to INCOMPATIBLE_VERSION. Every other failure, including a null facade, maps to
			// CANNOT_CHECK_LICENSE, so facade errors never escape.
			if (e.getCause() != null && e.getCause() instanceof NoSuchMethodException) {
				log.error("Cannot check license on cloud server, cloud server version is incompatible", e);
				r = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
			}
			else {
				log.error("Cannot check license on cloud server", e);
				r = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
			}
		}
		return r;
	}

	
	public final CloudServerLicenseInfo checkLicense(Map<String, String> baseProperties) {
		CloudServerLicenseInfo r;
		try {
			r = facade.checkLicense(baseProperties);
		} catch(Exception e) {
			// Same mapping of failures to denial values as getLicenseInfo, applied to the
			// property-based check.
			if (e.getCause() != null && e.getCause() instanceof NoSuchMethodException) {
				log.error("Cannot check license on cloud server, cloud server version is incompatible", e);
				r = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
			}
			else {
				log.error("Cannot check license on cloud server", e);
				r = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
			}
		}
		return r;
	}

	public final void releaseDevice(CloudServerDeviceInfo deviceInfo) {
		// The owner name and owner host come from the device info itself, not from this manager.
		facade.releaseDevice(deviceInfo.getDeviceId(), deviceInfo.getOwnerUsername(), deviceInfo.getOwnerHost(),
				System.currentTimeMillis());
	}

	/**
	 * Release all owned devices by this host with this username
	 */
	public final Collection<CloudServerDeviceInfo> releaseOwnedDevices() {
		// Exceptions from the device query propagate; only errors from releasing a single device
		// are caught.
		Collection<CloudServerDeviceInfo> devices = getDevices();
		List<CloudServerDeviceInfo> r = new ArrayList<CloudServerDeviceInfo>();
		for (CloudServerDeviceInfo cloudServerDeviceInfo : devices) {
			if (isOwnedByThisHost(cloudServerDeviceInfo)) {
				try {
					releaseDevice(cloudServerDeviceInfo);
					// A device is added only after a successful release, so the result lists only
					// the devices actually released.
					r.add(cloudServerDeviceInfo);
				} catch (Exception e) {
					log.error("Could not release device " + cloudServerDeviceInfo);
				}
			}
		}
		return r;
	}

	public final boolean isOwnedDevice(String udid) {
		Collection<CloudServerDeviceInfo> devices = getDevices();
		for (CloudServerDeviceInfo cloudServerDeviceInfo : devices) {
			// udid must not be null, because equals is called on it.
			if (udid.equals(cloudServerDeviceInfo.getDeviceId()) && isOwnedByThisHost(cloudServerDeviceInfo)) {
				return true;
			}
		}
		return false;

	}

	public final boolean isOwnedByThisHost(CloudServerDeviceInfo cloudServerDeviceInfo) {
		// Both values must match exactly; a device held by the same user from another host is not
		// owned.
		if (username.equals(cloudServerDeviceInfo.getOwnerUsername()) && hostName.equals(cloudServerDeviceInfo.getOwnerHost())) {
			return true;
		}
		return false;
	}

	public static boolean hasOwner(CloudServerDeviceInfo cloudServerDeviceInfo) {
		// An empty owner name counts as no owner, the same as null.
		if (cloudServerDeviceInfo.getOwnerUsername() != null && !cloudServerDeviceInfo.getOwnerUsername().isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Static, so every manager instance shares one flag.
	 */
	private static boolean errorLogged = false;

	/**
	 * Check version of server - the returned session holds no version if the server is not reachable
	 */
	public final ServerSession checkConnection() {
		String version = null;
		// This local variable shadows the field; it stays false when there is no facade or when
		// the version call throws.
		boolean connected = false;
		if (this.facade != null) {
			try {
				version = this.facade.getVersion();
				connected = true;
				if (connected != this.connected) {
					log.info("Cloud server at " + serverUrl + " is connected, version: " + version);
				}
				// A success clears the flag, so the next failure is logged in full again.
				errorLogged = false;
			} catch (Exception e) {
				if (!errorLogged) {
					log.error("Cannot connect to cloud server", e);
					errorLogged = true;
				}
				else {
					log.warn("Cannot connect to cloud server: " + e.getMessage());					
				}
				version = null;
			}
		}
		this.connected = connected;
		// Example: a reachable server gives ServerSession(CONNECTED, version), and a null facade
		// gives ServerSession(DISCONNECTED, null).
		int state = this.connected ? ErrorCode.CONNECTED : ErrorCode.DISCONNECTED;
		return new ServerSession(state, version);
	}
}
