/*
 * Reaches the minicap service through a PortForwarder: the forward is opened and connected once in
 * the constructor, and that socket is shared by every caller. removeForwarding asks the manager to
 * drop the forward by service name, logging any failure.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.android.PortForwarder;

import java.net.InetSocketAddress;
import java.net.Socket;

class ServiceChannel extends MinicapChannel {

	private InetSocketAddress addr;
    private Socket socket;
	private final PortForwarder serviceManager;
	private final String serviceName;
	
	protected ServiceChannel(
			MinicapConnection connection,
			PortForwarder serviceManager,
			String serviceName,
			int port) {
		super(connection);
		this.serviceManager = serviceManager;
		this.serviceName = serviceName;
		try {
			addr = serviceManager.openForward(-1, port, serviceName);
			// The socket is opened once here and returned by every openSocket call; on a failure
			// it stays null and addr may be null too.
			socket = serviceManager.connect(addr, 0);
		} catch (Exception e) {
			// The exception itself is not logged; the channel simply stays uninitialized.
			log.warn(() -> "Could not initiate port-forwarding for minicap service " + serviceName + " on device #"
					+ connection.device.deviceId);
			socket = null;
		}
	}

	@Override
	public Socket openSocket() {
		return socket;
	}

	@Override
	public boolean initialized() {
		// Reflects whether the single connect attempt succeeded; there is no retry.
		return openSocket() != null;
	}

	@Override
	public void removeForwarding() {
		try {
			serviceManager.removeForward(serviceName);
		} catch (Exception e) {
			log.severe(() -> "Failed to stop forwarding " + addr + " -> " + serviceName + " on device "
					+ connection.device.deviceId);
		}
	}
	
	@Override
	public String toString() {
		// Shows the forwarded address, or "null" when openForward failed or returned none.
		return addr == null ? "null" : addr.toString();
	}
}
