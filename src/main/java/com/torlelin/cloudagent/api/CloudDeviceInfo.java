package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * A device as its agent knows it, with the user and host that hold it.
 */
public class CloudDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deviceType;
	private String deviceId;
	private String ownerUsername;
	private String ownerHost;
	private String name;

	public CloudDeviceInfo(String deviceType, String deviceId, String ownerUsername, String ownerHost, String name) {
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.ownerUsername = ownerUsername;
		this.ownerHost = ownerHost;
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getOwnerUsername() {
		return ownerUsername;
	}

	public String getOwnerHost() {
		return ownerHost;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CloudDeviceInfo)) {
			return false;
		}
		CloudDeviceInfo that = (CloudDeviceInfo) o;
		return Objects.equals(deviceType, that.deviceType) && Objects.equals(deviceId, that.deviceId)
				&& Objects.equals(ownerUsername, that.ownerUsername) && Objects.equals(ownerHost, that.ownerHost)
				&& Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceType, deviceId, ownerUsername, ownerHost, name);
	}

	@Override
	public String toString() {
		return deviceType + " " + deviceId + " (" + name + ")" + (ownerUsername == null ? "" : " owned by " + ownerUsername + "@" + ownerHost);
	}
}
