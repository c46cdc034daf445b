/*
 * Wraps an AgentManagementService for one remote cloud agent. The constructor picks the local user
 * name, from the server principal or else the system user, and the local host name, then probes
 * the agent through refreshConnection, which records and parses its version. Ownership calls send
 * a CloudDeviceInfo stamped with that user and host, and the version checks compare the parsed
 * major and minor parts. DISCONNECTED has no service, so refreshing it always reports
 * disconnected.
 */
package com.torlelin.image.agent.cloudagent;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.CloudDeviceInfo;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class CloudAgentClient {
	static Logger _log = Logger.getLogger(CloudAgentClient.class);
	
	private AgentManagementService agentService;
	private String username;
	private String hostname;
	private String remoteHost;
	private int remotePort;
	private String extraInfo;
	/**
	 * Set true before the first probe, so a successful first refresh logs nothing. Only a later
	 * change from disconnected to connected produces the log line.
	 */
	private boolean connected;
	private boolean secured;
	
	public static final CloudAgentClient DISCONNECTED = new CloudAgentClient(null, null, 0, "", false);
	private String agentVersion;
	/**
	 * Null until a version string has been parsed, and every version check returns false while it
	 * is null.
	 */
	private int[] versionParts;
	
	public CloudAgentClient(AgentManagementService agentService, String remoteHost, int remotePort, String extraInfo, boolean secured) {
		this.agentService = agentService;
		this.username = System.getProperty("user.name");
		this.secured = secured;
		// the principal has the form "<a>:<b>:<username>"
		String principalName = CloudServerClient.getInstance().getPrincipal();
		if (principalName != null && !principalName.isEmpty()) {
			// With a null or empty principal, the system user name is kept.
			this.username = principalName.split(":")[2];
		}
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.extraInfo = extraInfo;
		this.connected = true;
		
		// The probe runs before the host name lookup, and a failed lookup turns into
		// IllegalStateException.
		refreshConnection();
		
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("could not retrieve hostname for local machine");
		}
	}
	
	public boolean isSecured() {
		return secured;
	}
	
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Splits the version on dots into integers; for example, "9.5.2" gives {9, 5, 2}. A
	 * non-numeric part throws NumberFormatException, which refreshConnection catches.
	 */
	private void parseVersion() {
		if (agentVersion != null) {
			String[] vs = agentVersion.split("\\.");
			versionParts = new int[vs.length];
			for (int idx = 0; idx < vs.length; idx++) {
				String v = vs[idx];
				versionParts[idx] = Integer.parseInt(v);
			}
		}
	}
	
	/**
	 * Any failure from getVersion or parsing is swallowed and leaves the client marked
	 * disconnected.
	 */
	public boolean refreshConnection() {
		boolean newConnected = false;
		if (agentService != null) {
			try {
				agentVersion = agentService.getVersion();
				parseVersion();
				newConnected = true;
				if (newConnected != connected) {
					_log.info("Agent at " + getRemoteHost() + ":" + getRemotePort() + getExtraInfo() + " is connected, version: " + agentVersion);
				}
			} catch (Exception e) {
			}
		}
		connected = newConnected;
		return connected;
	}
	
	@Deprecated
	public boolean isSupportedOs(String os) {
		return false;
	}
	
	public boolean isOwnedBy(CloudDeviceInfo deviceInfo) {
		// Ownership needs both the user name and the host to match this client's.
		if (username.equals(deviceInfo.getOwnerUsername()) && hostname.equals(deviceInfo.getOwnerHost())) {
			return true;
		} else {
			return false;
		}
	}
	
	public void addDevice(DeviceInfoImpl device) {
		CloudDeviceInfo deviceInfo = toDeviceInfo(device);
		agentService.addDeviceOwnership(deviceInfo);
	}
	
	public void updateDevice(DeviceInfoImpl device) {
		CloudDeviceInfo deviceInfo = toDeviceInfo(device);
		// Removing before re-adding replaces the stored ownership record, for example with a new
		// device name.
		agentService.removeDeviceOwnership(deviceInfo.getDeviceId());
		agentService.addDeviceOwnership(deviceInfo);
	}
	
	private CloudDeviceInfo toDeviceInfo(DeviceInfoImpl device) {
		return new CloudDeviceInfo(device.getDeviceType().name(), device.getSerialNumber(), username, hostname, device.getName());
	}
	
	public void removeDevice(DeviceInfoImpl device) {
		CloudDeviceInfo deviceInfo = toDeviceInfo(device);
		agentService.removeDeviceOwnership(deviceInfo.getDeviceId());
	}
	
	@Deprecated
	public void releaseResources() {
	}

	public String getAgentVersion() {
		return agentVersion;
	}
	
	/**
	 * True from 7.9 up; for example, "7.9" gives {7, 9} and 9 > 8.
	 */
	public boolean isVersionAbove7_9() {
		return versionParts != null && (versionParts[0] > 7 || (versionParts[0] == 7 && versionParts[1] > 8)); 
	}
	
	public boolean isVersionAbove8_0() {
		return versionParts != null && (versionParts[0] > 8 || (versionParts[0] == 8 && versionParts[1] > 0));
	}
	
	public boolean supportsIosImageCaching() {
		// Needs both the project property enabled and an agent at 8.6 or later.
		if (!ImageStudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.ENABLE_IOS_IMAGES_CACHING_ALGORITHM)) {
			return false;
		} else {
			return versionParts != null && (versionParts[0] > 8 || (versionParts[0] == 8 && versionParts[1] > 5));
		}
	}

	public boolean isVersionAbove9_4() {
		// True from 9.5 up.
		return versionParts != null && (versionParts[0] > 9 || (versionParts[0] == 9 && versionParts[1] >= 5));
	}


	public boolean isVersionAbove9_5() {
		// True from 9.6 up.
		return versionParts != null && (versionParts[0] > 9 || (versionParts[0] == 9 && versionParts[1] >= 6));
	}
	
	/**
	 * Needs at least two version parts; otherwise it logs a warning and returns false. For
	 * example, 10.2 against (10, 1) gives true.
	 */
	public boolean isVersionAtLeast(int majorPart, int minorPart) {
		if (null != versionParts && versionParts.length >= 2) {
			int currentMajor = CloudAgentClient.this.versionParts[0];
			int currentMinor = CloudAgentClient.this.versionParts[1];
			return currentMajor > majorPart || ( currentMajor == majorPart && currentMinor >= minorPart);
		} else {
			_log.warn("Cloud Agent version is unknown.");
			return false;
		}
	}

	public boolean isVersionAbove10_3() {
		return versionParts != null && (versionParts[0] > 10 || versionParts[0] > 9 && versionParts[1] > 3);
	}
	

	public AgentManagementService getAgentManagementService() {
		return agentService;
	}
	
	public String getRemoteHost() {
		return remoteHost;
	}
	
	public int getRemotePort() {
		return remotePort;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * The tunnel is opened on behalf of this client's user and host.
	 */
	public int openTunnel(String remoteHost, String localHost, int localPort) {
		return agentService.openTunnel(username, hostname, remoteHost, localHost, localPort);
	}
	
	public void close() {
		if (agentService != null) {
			AgentManagementClientFactory.closeClient(agentService);
		}
	}

	public boolean isVersionAbove10_1() {
		// True from 10.2 up.
		return versionParts != null && (versionParts[0] > 10 || (versionParts[0] == 10 && versionParts[1] > 1));
	}

	public boolean isVersionAtLeast10() {
		// True for any major version of 10 or higher, whatever the minor.
		return versionParts != null && versionParts[0] >= 10;
	}
}
