package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * {@link SocketChannelFactory} which always connects to the configured remote
 * port of the given host.
 * 
 * When a different port was requested, the forwarder socket is configured to
 * bridge the connection to the requested port.
 */
class PortForwardingSocketChannelFactory implements SocketChannelFactory {

	private String hostname;
	private int remotePort;

	public PortForwardingSocketChannelFactory(String hostname, int remotePort) {
		this.hostname = hostname;
		this.remotePort = remotePort;
	}

	/**
	 * The channel always goes to the host given at construction. When the requested port differs
	 * from remotePort, it connects to remotePort and then has the forwarder bridge to the
	 * requested port, e.g. remotePort 5555 carrying a request for 9222.
	 */
	public void connect(SocketChannel channel, String hostName, int port) {
		try {
			if (port != remotePort) {
				channel.connect(new InetSocketAddress(hostname, remotePort));
				AgentManagementClientFactory.configureForwarderSocket(channel.socket(), port);
			} else {
				channel.connect(new InetSocketAddress(hostname, port));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void connectSocket(Socket socket, InetAddress host, int port, InetAddress localhost, int localPort, int timeout) {
		try {
			// Binding has to come before connect, because a socket cannot be bound once it is
			// connected.
			socket.bind(new InetSocketAddress(localhost, localPort));
			connectSocket(socket, host, port, timeout);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void connectSocket(Socket socket, InetAddress host, int port, int timeout) {
		try {
			if (remotePort != port) {
				socket.connect(new InetSocketAddress(host, remotePort), timeout);
				// Forwarding is set up only after connect succeeds; a failed connect throws before
				// this line runs.
				AgentManagementClientFactory.configureForwarderSocket(socket, port);
			} else {
				socket.connect(new InetSocketAddress(host, port), timeout);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The RuntimeException return type lets callers write "throw rethrow(e)", so the compiler
		// treats the catch block as ending there.
		throw (T) thrown;
	}

}
