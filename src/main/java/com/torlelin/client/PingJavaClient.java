package com.torlelin.client;

import java.net.URL;
import java.util.UUID;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * A Java client of the agent's XML-RPC server that only pings it. Like every Java client it
 * sends its session id, "clientID:Java:version=<version>:<id>", as the first parameter, so the
 * agent can check the client version.
 */
public abstract class PingJavaClient {
	private final String host;
	private final int port;
	private final String clientId;

	protected PingJavaClient(String host, int port) {
		this.host = host;
		this.port = port;
		this.clientId = "clientID:Java:version=" + getVersion() + ":" + UUID.randomUUID();
	}

	/**
	 * The version this client reports to the agent.
	 */
	protected abstract double getVersion();

	/**
	 * Calls agent.pingServer; throws when the agent cannot be reached or fails the call.
	 */
	public Object pingServer() throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", host, port, "/xmlrpc"));
		config.setConnectionTimeout(10000);
		config.setReplyTimeout(30000);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return client.execute("agent.pingServer", new Object[] { clientId });
	}
}
