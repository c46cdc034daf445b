package com.torlelin.device;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Chooses how to reach a device's agent that the cloud server knows by a public and an internal
 * address: the internal one when this machine can open a connection to it, else the public one.
 */
class AgentAddressResolver {

	private static final int CONNECT_TIMEOUT = 2000;

	private AgentAddressResolver() {
	}

	/**
	 * @return the chosen host and port, as {host, port}
	 */
	static Object[] resolve(String publicHost, int publicPort, String internalHost, int internalPort) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(internalHost, internalPort), CONNECT_TIMEOUT);
			return new Object[] { internalHost, internalPort };
		} catch (Exception e) {
			return new Object[] { publicHost, publicPort };
		}
	}
}
