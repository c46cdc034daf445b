package com.torlelin.cloudserver.api;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * A device as the cloud server lists it: what it is, the agent that holds it, its state and the
 * reservation that owns it (owner user and host, ownership start and end).
 */
public class CloudServerDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deviceId;
	private String description;
	private String deviceType;
	private String deviceCategory;
	private String deviceModel;
	private String manufacturer;
	private String osVersion;
	private String deviceStatus;
	private Boolean emulator;
	private Boolean audioSupport;
	private String wpIdentifier;
	private String iosDeviceId;
	private String notes;
	private String host;
	private String agentHost;
	private String agentPort;
	private String agentInternalHost;
	private String agentInternalPort;
	private String agentPath;
	private String agentLocation;
	private boolean secured;
	private String ownerUsername;
	private String ownerHost;
	private Long ownerProjectId;
	private DateTime ownershipStart;
	private DateTime ownershipEnd;
	private DateTime lastUsed;
	private long currentTimeInMillis;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDescription() {
		return description;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceCategory() {
		return deviceCategory;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * "online", "offline", "unauthorized" or "error".
	 */
	public String getDeviceStatus() {
		return deviceStatus;
	}

	public Boolean getEmulator() {
		return emulator;
	}

	public Boolean getAudioSupport() {
		return audioSupport;
	}

	public String getWpIdentifier() {
		return wpIdentifier;
	}

	/**
	 * The number under which the agent's iOS bridge knows the device.
	 */
	public String getIosDeviceId() {
		return iosDeviceId;
	}

	public String getNotes() {
		return notes;
	}

	/**
	 * How the device is attached to its agent machine ("usb" for a cable).
	 */
	public String getHost() {
		return host;
	}

	public String getAgentHost() {
		return agentHost;
	}

	public String getAgentPort() {
		return agentPort;
	}

	public String getAgentInternalHost() {
		return agentInternalHost;
	}

	public String getAgentInternalPort() {
		return agentInternalPort;
	}

	/**
	 * The agent part ("/agent-n") of the address through the server's single port, or null.
	 */
	public String getAgentPath() {
		return agentPath;
	}

	public String getAgentLocation() {
		return agentLocation;
	}

	public boolean isSecured() {
		return secured;
	}

	public String getOwnerUsername() {
		return ownerUsername;
	}

	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	public String getOwnerHost() {
		return ownerHost;
	}

	public void setOwnerHost(String ownerHost) {
		this.ownerHost = ownerHost;
	}

	public Long getOwnerProjectId() {
		return ownerProjectId;
	}

	public DateTime getOwnershipStart() {
		return ownershipStart;
	}

	public void setOwnershipStart(DateTime ownershipStart) {
		this.ownershipStart = ownershipStart;
	}

	public DateTime getOwnershipEnd() {
		return ownershipEnd;
	}

	public void setOwnershipEnd(DateTime ownershipEnd) {
		this.ownershipEnd = ownershipEnd;
	}

	public DateTime getLastUsed() {
		return lastUsed;
	}

	public void setCurrentTimeInMillis(long currentTimeInMillis) {
		this.currentTimeInMillis = currentTimeInMillis;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CloudServerDeviceInfo)) {
			return false;
		}
		CloudServerDeviceInfo that = (CloudServerDeviceInfo) o;
		return Objects.equals(deviceId, that.deviceId) && Objects.equals(deviceStatus, that.deviceStatus)
				&& Objects.equals(ownerUsername, that.ownerUsername) && Objects.equals(ownerHost, that.ownerHost)
				&& Objects.equals(agentHost, that.agentHost) && Objects.equals(agentPort, that.agentPort);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceId, deviceStatus, ownerUsername, ownerHost, agentHost, agentPort);
	}

	@Override
	public String toString() {
		return deviceId + " (" + description + ", " + deviceType + ", " + deviceStatus + ")"
				+ (ownerUsername == null ? "" : " owned by " + ownerUsername + "@" + ownerHost);
	}
}
