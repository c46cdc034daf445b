package com.torlelin.image.agent.cloudserver;

/**
 * The cloud server monitors that CloudServerMonitor schedules; getMName() names the monitor's
 * task in the log and on its background thread.
 */
public enum MonitorType {
	DeviceInfo("Cloud Server Devices Info Monitor"),
	ServerConfig("Cloud Server Configuration Monitor"),
	Applications("Cloud Server Applications Monitor"),
	LicenseExpiration("Cloud Server License Expiration Monitor"),
	LicenseAccess("Cloud Server License Access Monitor"),
	UserInfo("Cloud Server User Info Monitor"),
	NVProfile("Cloud Server NV Profiles Monitor"),
	SimCardInfo("Cloud Server SIM Cards Monitor"),
	DeviceInteraction("Device Interactions Updater");

	private final String mName;

	private MonitorType(String mName) {
		this.mName = mName;
	}

	public String getMName() {
		return mName;
	}
}
