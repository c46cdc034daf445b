package com.torlelin.device;

import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.utils.ProgressReporter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One check of the network path to a remote agent, run on its own thread: 0 whether the agent's
 * host answers, 1 how long a connection to the agent's port takes, 2 whether the agent itself
 * answers. Each check advances the progress by one step when done.
 */
class NetworkPropertyCheck extends Thread {

	private static final int TIMEOUT = 5000;

	private final CloudAgentClient client;
	private final int property;
	private final ProgressReporter monitor;
	private volatile String result = null;

	NetworkPropertyCheck(CloudAgentClient client, int property, ProgressReporter monitor) {
		super("NetworkPropertyCheck-" + property);
		this.client = client;
		this.property = property;
		this.monitor = monitor;
	}

	@Override
	public void run() {
		String host = client.getRemoteHost();
		try {
			switch (property) {
			case 0:
				result = "Host " + host + (InetAddress.getByName(host).isReachable(TIMEOUT) ? " is reachable" : " does not answer");
				break;
			case 1:
				long start = System.currentTimeMillis();
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(host, client.getRemotePort()), TIMEOUT);
				}
				result = "Connection to " + host + ":" + client.getRemotePort() + " took " + (System.currentTimeMillis() - start) + " ms";
				break;
			default:
				result = client.refreshConnection() ? "Agent version " + client.getAgentVersion() + " answers" : "Agent does not answer";
				break;
			}
		} catch (Exception e) {
			result = "Check " + property + " failed: " + e.getMessage();
		}
		monitor.setProgressStat(property + 1);
	}

	public String getResult() {
		return result;
	}
}
