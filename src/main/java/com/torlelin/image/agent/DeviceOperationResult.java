/*
 * Carries the outcome of one device operation: client ID, success flag, error text, device serial
 * number and name, a retry hint, and, for devices reached through the cloud server, the remote
 * record. toMap turns the reportable fields into a map.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;

import java.util.HashMap;
import java.util.Map;

public class DeviceOperationResult {
	private String clientID;
	private boolean success;
	private String errorMessage;
	private String serialNumber = null, deviceName;
	private boolean retryable = false;
	private AgentDeviceRecord remoteDevice = null;
	/** Whether the device is reached through the cloud server rather than attached here. */
	private boolean remote = false;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean result) {
		this.success = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	@Override
	public String toString() {
		// Yields the serial number, which stays null until setSerialNumber is called.
		return serialNumber;
	}
	
	/**
	 * Always includes "status"; other keys appear only for non-null fields, with the error text
	 * under both "error" and "errorMessage". Example: a failure with message "busy" and no name or
	 * serial gives status=false, error="busy", errorMessage="busy".
	 */
	public Map<String, ?> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("status", success);
		if (errorMessage != null) {
			map.put("error", errorMessage);
			map.put("errorMessage", errorMessage);
		}
		if (deviceName != null) {
			map.put("name", deviceName);
		}
		if (serialNumber != null) {
			map.put("sn", serialNumber);
		}
		return map;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isRetryable() {
		return retryable;
	}

	public void setRetryable(boolean retryable) {
		this.retryable = retryable;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public AgentDeviceRecord getRemoteDevice() {
		return remoteDevice;
	}

	public void setRemoteDevice(AgentDeviceRecord remoteDevice) {
		this.remoteDevice = remoteDevice;
	}
	
}
