/*
 * Provides a web-inspector session on an iOS device through the agent's IosDevicesService. The
 * constructor connects at once, and success sets alive. Every other call checks alive first, so
 * once close runs, later calls throw. Tab listing, navigation and JavaScript evaluation each pass
 * the device serial number to the service.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfoImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class WebkitClientImpl implements IosAgentSession {
    private static final Logger _log = Logger.getLogger(WebkitClientImpl.class);

    private boolean alive = false;
    private DeviceInfoImpl deviceInfo;
    private IosDevicesService iosService;

    public WebkitClientImpl(DeviceInfoImpl deviceInfo) {
        this.deviceInfo = deviceInfo;
        connect();
    }

    private void connect() {
        iosService = null;
        try {
            // The agent address is split on colons. For example, "host:7100" gives host "host" and
            // port 7100. A missing colon or a non-numeric port throws and is wrapped below.
            String[] split = deviceInfo.getAgentAddress().split(":");
            int port = Integer.parseInt(split[1]);
            iosService = AgentManagementClientFactory.createIosService(split[0],
                    port,
                    30000, deviceInfo.getAgentToken());
            iosService.createWebinspectorConnection(deviceInfo.getSerialNumber());
        } catch (Exception e) {
            _log.error("could not connect to device on " + deviceInfo.getAgentAddress(), e );
            // On failure, a client already created is closed, alive stays false and the
            // constructor throws.
            if (iosService != null) {
                AgentManagementClientFactory.closeClient(iosService);
            }
            throw new RuntimeException("Could not connect to device on " + deviceInfo.getAgentAddress() + ": " + e.getMessage(), e);
        }

        _log.info("Created webkit client for " + deviceInfo.getSerialNumber());
        alive = true;
    }

    @Override
    public void close() {
        // Only the first call made while the client is alive sends webinspectorClose. alive is
        // cleared before that call, so later calls fail in checkClosed even if the close itself
        // throws.
        if (alive) {
            alive = false;
            _log.info("Closing webkit client for " + deviceInfo.getSerialNumber());
            iosService.webinspectorClose(deviceInfo.getSerialNumber());
        }
    }


    @Override
    public Map<Integer, Pair<String, String>> getMappings() {
        checkClosed();
        Map<Integer, String[]> tabs = iosService.webinspectorGetTabs(deviceInfo.getSerialNumber());
        Map<Integer, Pair<String, String>> result = new HashMap<>();
        for (Map.Entry<Integer, String[]> entry : tabs.entrySet()) {
            String[] v = entry.getValue();
            if (v!= null && v.length == 2) {
                result.put(entry.getKey(), Pair.of(v[0], v[1]));
            }
        }
        return result;
    }

    @Override
    public void connect(String identifier, int pageId) {
        checkClosed();
        iosService.webinspectorNavigate(deviceInfo.getSerialNumber(), identifier);
    }

    @Override
    public synchronized String request(String js, Integer frameId, int id){
        checkClosed();
        if (frameId != null) {
            try {
                return iosService.webinspectorRunJs(deviceInfo.getSerialNumber(), js, frameId);
            } catch (Exception e) {
                throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
            }
        } else {
            try {
                return iosService.webinspectorRunJs(deviceInfo.getSerialNumber(), js);
            } catch (Exception e) {
                throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
            }
        }
    }

    @Override
    public boolean isAlive() {
        return alive;
    }
    
    private void checkClosed() {
        if (!alive) {
            throw new RuntimeException("Webkit client was already closed.");
        }
    }
}
