/*
 * Wraps one cloud agent's management service. The constructor records the user name, local host
 * name and remote endpoint, then refreshVersion queries the agent version to set connected and
 * versionParts, which isModernVersion reads. openTunnel forwards to the service with the stored
 * user and host names.
 */
package com.torlelin.image.agent.cloud;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.StateConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class AgentConnection {
	private static Logger _log = Logger.getLogger(AgentConnection.class);
	public AgentManagementService service;
	private String username;
	private String hostname;
	public String remoteAddress;
	public int remotePort;
	public boolean connected;
	public static final AgentConnection EMPTY = new AgentConnection(null, null, 0);
	private String versionString;
	public int[] versionParts;

	public AgentConnection(AgentManagementService service, String remoteAddress, int remotePort) {
		this.service = service;
		this.username = System.getProperty("user.name");
		// CloudDevice.CLOUD_MODE is initialised to CLOUD_SERVER, so this branch runs. A non-empty
		// first server name needs at least three colon-separated fields: "host:8080:user1" gives
		// user1.
		if (CloudDevice.CLOUD_MODE == StateConstants.CLOUD_SERVER) {
			CloudServerManager manager = CloudServerManager.getInstance();
			String serverName = manager.getFirstServerName();
			if (serverName != null && !serverName.isEmpty()) {
				String[] connInfo = serverName.split(":");
				this.username = connInfo[2];
			}
		}
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		// Starting as connected suppresses the "is connected" log on the first refresh, which then
		// sets the real state; EMPTY, having no service, ends up disconnected.
		this.connected = true;
		refreshVersion();
		try {
			this.hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("could not retrieve hostname for local machine");
		}
	}

	/**
	 * A version of "7.9.1" yields parts 7, 9 and 1. A non-numeric part is caught, leaving
	 * connected false and versionParts partly filled. A null version still counts as connected.
	 */
	public final boolean refreshVersion() {
		boolean connected = false;
		if (service != null) {
			try {
				this.versionString = service.getVersion();
				if (versionString != null) {
					String[] parts = versionString.split("\\.");
					versionParts = new int[parts.length];
					for (int i = 0; i < parts.length; i++) {
						String part = parts[i];
						versionParts[i] = Integer.parseInt(part);
					}
				}
				connected = true;
				if(true != this.connected){
					this._log.info("Agent at " + this.remoteAddress+" is connected, version: " + this.versionString);
				}
			} catch (Exception e) {
			}
		}
		return this.connected = connected;
	}

	@Deprecated
	public static boolean isLegacyAgent() {
		return false;
	}

	@Deprecated
	public static void legacyHook() {
	}

	/**
	 * True above 7.8: 7.9 and 8.0 qualify, 7.8 does not. A major version of 7 with no second part
	 * throws.
	 */
	public final boolean isModernVersion() {
		if (versionParts == null)
			return false;
		return (versionParts[0] > 7) || (versionParts[0] == 7 && versionParts[1] > 8);
	}

	public final int openTunnel(String ip, String port, int serverPort) {
		return service.openTunnel(username, hostname, ip, port, serverPort);
	}
}
