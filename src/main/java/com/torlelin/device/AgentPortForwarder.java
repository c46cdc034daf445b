/*
 * Sets up named TCP forwards from a device port through a remote agent, keeps each as a
 * PortMapping in the inherited registry, and opens sockets to the addresses it hands out.
 * openForward finds or registers the agent in RemoteAgentManager, asks it for a free port, calls
 * createForward on the device with that port and the requested one, and for agents not above 7.9
 * opens a tunnel whose port becomes the local port. connect reaches the returned address, through
 * a forwarder socket on newer agents, and closeConnection undoes the device forward and any
 * tunnel. attachDevice swaps the device used by later calls.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.PortRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Forwards port from the client machine to the image agent machine
 */
public class AgentPortForwarder extends PortRegistry {

    private static Logger _log = Logger.getLogger(AgentPortForwarder.class);

    private final String deviceName;

    private final String agentAddress;

    private final boolean secured;

    private AndroidDevice adb;

    public AgentPortForwarder(AndroidDevice adb, String deviceName, String agentAddress, boolean secured) {
        super();
        this.adb = adb;
        this.deviceName = deviceName;
        this.agentAddress = agentAddress;
        this.secured = secured;
    }


    @Override
    public InetSocketAddress openForward(int i, int port, String name) {
        _log.info("create forward " + name);
        // A name already registered is torn down first; a failure while closing is only logged,
        // and the entry is still forgotten so the new mapping replaces it.
        if (hasPort(name)) {

            try {
                _log.info("Remove forward for " + name);
                closeConnection(getForward(name));
            } catch (Exception ex) {
                _log.error("Exception caught", ex);
            }
            forgetPort(name);
        }

        // An unknown agent is registered once through addAgent; if it is still not found, or
        // registration throws, the caller gets an InternalException tagged DEVICE_INTERACTION and
        // no forward is made.
        CloudAgentClient client = RemoteAgentManager.getInstance().findAgent(agentAddress);
        if (client == null) {
            try {
                RemoteAgentManager.getInstance().addAgent(agentAddress, secured);
                client = RemoteAgentManager.getInstance().findAgent(agentAddress);
                if (client == null) {
                    throw new IllegalStateException("No agent registered for " + agentAddress);
                }
            } catch (Exception ex) {
                _log.error(ex.getMessage(), ex);
                throw new InternalException(ex, ex.getMessage(), "DEVICE_INTERACTION");
            }
        }
        int remoteLocalPort = client.getAgentManagementService().getFreePort();

        //create remote port
        try {
            adb.createForward(remoteLocalPort, port);
        } catch (Exception e) {
            _log.warn("Could not create port forward ", e);
            throw new InternalException(e, e.getMessage(), "DEVICE_INTERACTION");
        }

        //set the tunnel...
        int localPort;
        // Older agents need a tunnel and return its port; newer ones expose the free port
        // directly, so local and devicePort end up equal.
        if (!client.isVersionAbove7_9()) {
            localPort = client.openTunnel(name, deviceName, remoteLocalPort);
        } else {
            localPort = remoteLocalPort;
        }
        PortMapping p = new PortMapping();
        p.local = localPort;
        p.remotePort = port;
        p.name = name;
        // devicePort keeps the agent-side port so closeConnection can remove exactly this device
        // forward.
        p.devicePort = remoteLocalPort;

        putForward(name, p);
        _log.info("Create port forward: " + name + ", local: " + localPort + ", via: " + remoteLocalPort + ", remote: " + port);
        // The host is the agent address up to the first colon, e.g. "host:8080/a1" gives "host".
        return new InetSocketAddress(agentAddress.split(":")[0], localPort);
    }


    @Override
    @SneakyThrows
    public Socket connect(InetSocketAddress inetSocketAddress, int timeout) {

        // For agents above 7.9 a forwarder socket is tried first; if that yields null, or the
        // agent is older, a plain socket connects within the timeout. On IOException the partly
        // opened socket is closed and the exception rethrown through SneakyThrows.
        Socket sock = null;
        try {
            CloudAgentClient agentClient = RemoteAgentManager.getInstance().findAgent(agentAddress);
            if (agentClient == null) {
                throw new ConnectException("Agent not connected: " + agentAddress);
            }
            if (agentClient.isVersionAbove7_9()) {
                sock = AgentManagementClientFactory.createForwarderSocket(inetSocketAddress.getHostString(), agentClient.getRemotePort(),
                        agentClient.getExtraInfo(), inetSocketAddress.getPort(), agentClient.isSecured());
            }

            if (sock == null) {
                sock = new Socket();
                sock.connect(inetSocketAddress, timeout);
            }
            // This is the read timeout. The plain connect above uses the same limit.
            sock.setSoTimeout(timeout);
            return sock;
        } catch (IOException e) {
            IOUtils.closeQuietly(sock);
            throw e;
        }
    }

    @Override
    public void closeConnection(PortMapping p) {
        // With no device attached nothing is undone. Errors from removeForward are swallowed so
        // that the tunnel of an older agent is still closed.
        if (adb != null) {
            _log.info("Remove forward " + p.name + " tcp:" + p.local + " tcp:" + p.remotePort);
            try {
                adb.removeForward(p.devicePort, p.remotePort);
            } catch (Exception e) {
            }


            CloudAgentClient agentClient = RemoteAgentManager.getInstance().findAgent(agentAddress);
            if (agentClient != null && !agentClient.isVersionAbove7_9()) {
                agentClient.getAgentManagementService().closeTunnel(p.local);
            }
        }
    }

    @Override
    public void attachDevice(AndroidDevice device) {
        adb = device;
    }
}
