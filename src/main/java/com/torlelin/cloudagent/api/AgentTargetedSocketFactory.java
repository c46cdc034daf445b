package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Makes sockets to ports behind a device host agent. Whatever host a socket is asked for, it is
 * connected to the agent forwarder at agentHost:agentPort (over TLS when secure) and then aimed at
 * the asked port; target, when set, names the agent path or the device the port belongs to.
 */
public class AgentTargetedSocketFactory extends SocketFactory {

	private static final int CONNECT_TIMEOUT = 10000;

	private final String agentHost;
	private final int agentPort;
	private final boolean secure;
	private final String target;

	public AgentTargetedSocketFactory(String agentHost, int agentPort) {
		this(agentHost, agentPort, false, null);
	}

	public AgentTargetedSocketFactory(String agentHost, int agentPort, boolean secure) {
		this(agentHost, agentPort, secure, null);
	}

	public AgentTargetedSocketFactory(String agentHost, int agentPort, String target) {
		this(agentHost, agentPort, false, target);
	}

	public AgentTargetedSocketFactory(String agentHost, int agentPort, boolean secure, String target) {
		this.agentHost = agentHost;
		this.agentPort = agentPort;
		this.secure = secure;
		this.target = target;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return open(null, 0, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return open(null, 0, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return open(localHost, localPort, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		return open(localHost, localPort, port);
	}

	private Socket open(InetAddress localHost, int localPort, int port) throws IOException {
		Socket socket = secure ? GlobalTrustConf.instance().getSslContext().getSocketFactory().createSocket()
				: new Socket();
		try {
			if (localHost != null || localPort != 0) {
				socket.bind(new InetSocketAddress(localHost, localPort));
			}
			socket.connect(new InetSocketAddress(agentHost, agentPort), CONNECT_TIMEOUT);
			AgentManagementClientFactory.configureForwarderSocket(socket, port, target);
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
}
