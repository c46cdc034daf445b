/*
 * Gives access to a device's web inspector through the agent management service. The constructor
 * connects to the agent at the device's host:port and opens a web inspector connection for its
 * serial number, and each later call forwards to the service under that serial number. An alive
 * flag, set only after a successful connect and cleared by close, guards every call.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;

import com.torlelin.device.DeviceInfoImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class WebkitClient implements PortForwarder {
    private static final org.apache.log4j.Logger _log =
        org.apache.log4j.Logger.getLogger(WebkitClient.class);
    private DeviceInfoImpl device = null;
    private IosDevicesService service = null;
    private boolean alive = false;

    /**
     * Create a new connection to the webkit agent.
     *
     * @param d - current device
     */
    public WebkitClient(DeviceInfoImpl d) {
        this.device = d;

        try {
            // The agent host must read host:port; a value without a port or with a non-numeric
            // port fails here and is rethrown below as a RuntimeException.
            String[] split = device.getAgentHost().split(":");
            int port = Integer.parseInt(split[1]);
            this.service =
                AgentManagementClientFactory.createIosService(split[0], port, 30000);
            this.service.createWebinspectorConnection(device.getSerialNumber());
        } catch (Exception e) {
            _log.error("could not connect to device on " + device.getAgentHost(), e);
            // A client created before the failure is closed so it does not stay open.
            if (this.service != null) {
                AgentManagementClientFactory.closeClient(this.service);
            }
            throw new RuntimeException("Could not connect to device on " +
                                       device.getAgentHost() + ": " + e.getMessage(), e);
        }
        _log.info("Created webkit client for " + device.getSerialNumber());
        // Set only once the connection exists.
        this.alive = true;
    }

    /**
     * Close the open connection to ios web agent.
     */
    @Override
    public final void close() {
        // Closing twice does nothing, since the flag is cleared on the first call.
        if (this.alive) {
            this.alive = false;
            _log.info("Closing webkit client for " + device.getSerialNumber());
            service.webinspectorClose(device.getSerialNumber());
        }
    }

    /**
     * List all open windows/browsers on the device
     *
     * @return the list of open browsers
     */
    @Override
    public final Map<Integer, Pair<String, String>> getPortInfo() {
        checkClosed();
        Map<Integer, String[]> results = service.webinspectorGetTabs(device.getSerialNumber());
        Map<Integer, Pair<String, String>> fix = new HashMap<Integer, Pair<String, String>>();
        // Each tab id maps to a pair of its first and second strings; entries that are null or do
        // not hold exactly two strings are dropped.
        for (Map.Entry<Integer, String[]> item : results.entrySet()) {
            String[] val = item.getValue();
            if (val != null && val.length == 2) {
                fix.put(item.getKey(), Pair.of(val[0], val[1]));
            }
        }
        return (fix);
    }

    /**
     * Navigate the browser to give address
     *
     * @param url       - url to navigate to
     * @param timeoutMS - maximum milliseconds allowed to navigate
     *                into the url
     */
    @Override
    public final void registerPort(String url, int timeoutMS) {
        checkClosed();
        service.webinspectorNavigate(device.getSerialNumber(), url);
    }

    /**
     * Synchronized, so scripts on one client run one at a time; a null targetId uses the service
     * call that takes no target.
     */
    @Override
    public synchronized final String launch(String script, Integer targetId, int timeoutMS) {
        checkClosed();

        if (targetId != null) {
            return service.webinspectorRunJs(device.getSerialNumber(), script, targetId);
        } else {
            return service.webinspectorRunJs(device.getSerialNumber(), script);
        }
    }

    @Override
    public final boolean isAlive() {
        return (this.alive);
    }

    /**
     * Check that the webkit connection is still open.
     */
    private void checkClosed() {
        if (!this.alive) {
            throw new RuntimeException("Webkit client was already closed.");
        }
    }

}
