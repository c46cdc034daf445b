package com.torlelin.cloud;

/**
 * The address of the cloud server this program is configured for, as the stored settings last
 * named it.
 */
public final class CloudServerAddressRegistry {

	private static final CloudServerAddressRegistry instance = new CloudServerAddressRegistry();

	private volatile String host;
	private volatile int port;

	private CloudServerAddressRegistry() {
	}

	public static CloudServerAddressRegistry getInstance() {
		return instance;
	}

	public synchronized void setAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** The host, or null when no cloud server was configured. */
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
