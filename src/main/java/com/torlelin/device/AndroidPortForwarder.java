/*
 * Forwards device ports through a remote agent and records each forward by purpose in the
 * inherited PortRegistry. A forward asks the agent for a free port and forwards it to the device
 * port. For older agents it also opens a tunnel to that free port; newer agents are reached
 * directly. Sockets to newer agents come from the client factory's forwarder socket, otherwise a
 * plain socket connects. Closing undoes the forward and, for older agents, the tunnel.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.Port;
import com.torlelin.device.android.PortRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class AndroidPortForwarder extends PortRegistry {
	private static Logger _log = Logger.getLogger(AndroidPortForwarder.class);
	private final String deviceId;
	private final String agentAddress;
	private final boolean secured;
	private AndroidDevice forwarder;

	public AndroidPortForwarder(final AndroidDevice forwarder, final String deviceId, final String agentAddress, boolean secured) {
		this.forwarder = forwarder;
		this.deviceId = deviceId;
		this.agentAddress = agentAddress;
		this.secured = secured;
	}

	@Override
	public InetSocketAddress createPortForward(final int hint, final int port, final String purpose) {
		_log.info("create forward " + purpose);
		// A purpose holds one forward at a time: an existing one is closed and removed first, and
		// a failure while closing is only logged, so the new forward still proceeds.
		if (hasPort(purpose)) {
			try {
				_log.info("Remove forward for " + purpose);
				closePort(getPort(purpose));
			} catch (Exception ex) {
				_log.error("Exception caught", ex);
			}
			removePort(purpose);
		}
		CloudAgentClient agent = RemoteAgentRegistry.getInstance().findAgent(agentAddress);
		// A missing agent is registered on demand; if it still can't be found, the failure is
		// wrapped as an InternalException with DEVICE_INTERACTION.
		if (agent == null) {
			try {
				RemoteAgentRegistry.getInstance().ensureAgent(agentAddress,secured);
				agent = RemoteAgentRegistry.getInstance().findAgent(agentAddress);
				if (agent == null) {
					throw new IllegalStateException("No agent registered for " + agentAddress);
				}
			}catch(Exception ex) {
				_log.error(ex.getMessage(), ex);
				throw new InternalException(ex, ex.getMessage(), InternalException.DEVICE_INTERACTION);
			}
		}

		int localPort;
		int freePort = agent.getAgentManagementService().getFreePort();
		try {
			forwarder.createForward(freePort, port);
		} catch (Exception e) {
			_log.warn("Could not create port forward ", e);
			throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
		}
		// For agents above 7.9 the free port is used as the local port; older agents return the
		// tunnel's own port, which closePort later needs from ap.local to close that tunnel.
		if (agent.isVersionAbove7_9()) {
			localPort = freePort;
		} else {
			localPort = agent.openTunnel(purpose, deviceId, freePort);
		}
		Port ap = new Port();
		ap.local = localPort;
		ap.remotePort = port;
		ap.name = purpose;
		ap.viaPort = freePort;
		addPort(purpose, ap);
		_log.info("Create port forward: " + purpose + ", local: " + localPort + ", via: " + freePort + ", remote: " + port);
		// The host part of agentAddress is paired with the local port, e.g. "host:7100" with local
		// port 9001 gives host:9001.
		return new InetSocketAddress(agentAddress.split(":")[0], localPort);
	}

	@Override
	public Socket openSocket(final InetSocketAddress addr, int timeout) {
		try {
			Socket ret = null;
			CloudAgentClient agent = RemoteAgentRegistry.getInstance().findAgent(agentAddress);
			if (agent == null) {
				throw new ConnectException("Agent not connected: " + agentAddress);
			}
			if (agent.isVersionAbove7_9()) {
				ret = AgentManagementClientFactory.createForwarderSocket(addr.getHostString(), agent.getRemotePort(), addr.getPort(), agent.isSecured());
			}
			// A plain socket is used when the agent is older or the factory returned null.
			if (ret == null) {
				ret = new Socket();
				ret.connect(addr, timeout);
			}
			// The connect timeout also becomes the read timeout.
			ret.setSoTimeout(timeout);
			return ret;
		} catch (Throwable e) {
			// Any failure, checked ones included, is rethrown unchanged without wrapping.
			throw rethrow(e);
		}
	}

	@Override
	public void closePort(Port ap) {
		if (forwarder != null) {
			_log.info("Remove forward " + ap.name + " tcp:" + ap.local + " tcp:"
					+ ap.remotePort);
			try {
				// Failures removing the forward are ignored so the tunnel close below still runs.
				forwarder.removeForward(ap.viaPort, ap.remotePort);
			} catch (Exception e) {
			}
			CloudAgentClient agent = RemoteAgentRegistry.getInstance().findAgent(agentAddress);
			if (agent != null && !agent.isVersionAbove7_9()) {
				agent.getAgentManagementService().closeTunnel(ap.local);
			}
		}

	}

	@Override
	public void setForwarder(AndroidDevice forwarder) {
		this.forwarder = forwarder;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The declared RuntimeException return never happens; it lets callers write "throw
		// rethrow(e)" so the compiler sees that path end.
		throw (T) thrown;
	}
}
