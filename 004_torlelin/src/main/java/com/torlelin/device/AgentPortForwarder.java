/*
 * Keeps named TCP forwards from a device port through a remote agent to an address on the agent
 * host, on top of the entries kept by PortRegistry. createForward looks the agent up in the
 * AgentRegistry singleton, refreshing it once if it is missing. It then gets a free port on the
 * agent host and has the device bridge forward it to the device port. That port is used directly
 * in forwarder mode; otherwise a tunnel is opened for it. Each forward is recorded as a Port entry
 * so removeForward can undo the bridge forward and, outside forwarder mode, close the tunnel,
 * while openSocket connects to a returned address.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.android.AndroidDeviceBridge;
import com.torlelin.device.android.Port;
import com.torlelin.device.android.PortRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.remote.RemoteAgent;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class AgentPortForwarder extends PortRegistry {

    private static Logger _log = Logger.getLogger(AgentPortForwarder.class);

    private final String serial;
    private final String agentKey;
    private final boolean secured;
    /**
     * Not final because setDevice swaps it, and removeForward skips all cleanup while it is null.
     */
    private AndroidDeviceBridge forwarder;

    public AgentPortForwarder(final AndroidDeviceBridge forwarder,
                              final String serial,
                              final String agentKey,
                              final boolean secured) {
        this.forwarder = forwarder;
        this.serial = serial;
        this.agentKey = agentKey;
        this.secured = secured;
    }


    @Override
    public InetSocketAddress createForward(int reuseOrZero,
                                                int remoteHere, String agentHostPort) {
        _log.info("create forward " +  agentHostPort);
        // An existing forward with the same name is torn down first. A failure there is only
        // logged and the entry is still dropped, so the name is free before the new forward is
        // added.
        if (hasForward(agentHostPort)) {
            try {
                _log.info("Remove forward for " + agentHostPort);
                removeForward(getForward(agentHostPort));
            }
            catch (Exception err) {
                _log.error("Exception caught", err);
            }
            removeEntry(agentHostPort);
        }

        // If the agent is unknown or stored as disconnected, one refresh is tried. An agent that
        // is still missing, or any refresh failure, becomes an InternalException.
        RemoteAgent agent = AgentRegistry.getInstance().findAgent(agentKey);
        if (agent == null) {
            try {
                AgentRegistry.getInstance().refreshAgent(agentKey, secured);
                agent = AgentRegistry.getInstance().findAgent(agentKey);
                if (agent == null) {
                    throw new IllegalStateException("No agent registered for " + agentKey);
                }
            } catch (Exception e1) {
                _log.error(e1.getMessage(), e1);
                throw new InternalException(e1, e1.getMessage(), InternalException.DEVICE_INTERACTION);
            }
        }
        // This via port is chosen on the agent host and then bound by the bridge to the device
        // port.
        int portOnHost = agent.getService().getFreePort();
        try {
            forwarder.createForward(portOnHost, remoteHere);
        }
        catch (Exception e) {
            _log.warn("Could not create port forward ", e);
            throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
        }
        int portHere;
        if (agent.isForwarderMode()) {
            portHere = portOnHost;
        } else {
            portHere = agent.
                    openTunnel(agentHostPort, serial, portOnHost);
        }
        Port p = new Port();
        p.local = portHere;
        p.remote = remoteHere;
        p.name = agentHostPort;
        p.via = portOnHost;
        addForward(agentHostPort, p);
        _log.info("Create port forward: " + agentHostPort + ", local: " + portHere + ", via: " + portOnHost + ", remote: " + remoteHere);

        // The host is the part of agentKey before the first colon.
        return new InetSocketAddress(agentKey.split(":")[0], portHere);
    }

    @Override
    @SneakyThrows
    public Socket openSocket(InetSocketAddress address, int timeout) {
        Socket socket = null;
        // findAgent gives null for unknown and disconnected agents alike, so both fail here.
        // @SneakyThrows lets the checked ConnectException and connect's IOException escape
        // undeclared.
        final RemoteAgent agent = AgentRegistry.getInstance().findAgent(agentKey);
        if (agent == null) {
            throw new ConnectException("Agent not connected: " + agentKey);
        }
        // Falls back to a plain connect when not in forwarder mode or when no forwarder socket is
        // returned. The timeout applies to connect and to reads.
        if (agent.isForwarderMode()) {
            socket = AgentManagementClientFactory.createForwarderSocket(address.getHostString(), agent.getRemotePort(), address.getPort(), agent.isSecured());
        }
        if (socket == null) {
            socket = new Socket();
            socket.connect(address, timeout);
        }
        socket.setSoTimeout(timeout);
        return socket;
    }

    @Override
    public void removeForward(Port entry) {
        if (forwarder != null) {
            _log.info("Remove forward " + entry.name + " tcp:" + entry.local + " tcp:" + entry.remote);
            try {
                // Bridge errors are swallowed so the tunnel below is still closed.
                forwarder.removeForward(entry.via, entry.remote);
            }
            catch (Exception err) {
                // ignored
            }
            RemoteAgent agent = AgentRegistry.getInstance().findAgent(agentKey);
            // Only non-forwarder agents opened a tunnel in createForward, and that tunnel's port
            // is the entry's local port.
            if (agent != null && !agent.isForwarderMode()) {
                agent.getService().closeTunnel(entry.local);
            }
        }

    }

    @Override
    public void setDevice(final AndroidDeviceBridge forwarder) {
        this.forwarder = forwarder;
    }

}
