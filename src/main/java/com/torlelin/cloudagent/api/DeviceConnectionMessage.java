package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * Sent by an agent, serialized, whenever a device connects to or leaves its machine.
 */
public class DeviceConnectionMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum STATUS {
		CONNECT, DISCONNECT, UNAUTHORIZED, ERROR
	}

	private String deviceID;
	private STATUS status;

	public DeviceConnectionMessage(String deviceID, STATUS status) {
		this.deviceID = deviceID;
		this.status = status;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public STATUS getStatus() {
		return status;
	}
}
