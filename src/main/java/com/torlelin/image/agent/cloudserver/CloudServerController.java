/*
 * Exposes the cloud server operations to the rest of the agent through the CONTROLLER constant,
 * passing each call on to one CloudServerClient. Calls that need the server address first fetch it
 * from that same client. getCloudServerNonOfflineDevices adds error filtering and throttled
 * logging on top of the device query. The only state of its own is the time of the last
 * device-count log entry.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.imagestudio.ConnectionSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Single-instance enum forwarding to the CloudServerClient instance captured once when the
 * constant is initialized.
 */
public enum CloudServerController implements CloudServerService {
    CONTROLLER;

    private final Logger log = Logger.getLogger(CloudServerController.class);

    /**
     * Zero makes the first non-empty device list always log, since the elapsed time then exceeds
     * the 240,000 ms limit.
     */
    private long lastDevicesRequestTime = 0L;
    private CloudServerClient cloudServerManager = CloudServerClient.getInstance();

    @Override
    public boolean isConnectedToCloudServer() {
        return cloudServerManager.isConnectedToCloudServer();
    }

    @Override
    public String getCloudServerAddress() {
        return cloudServerManager.getCloudServerAddress();
    }

    @Override
    public CloudServerUserInfo getCloudServerUserInfo() {
        // The user info is looked up for the address this same client currently reports.
        return cloudServerManager.getCloudServerUserInfo(getCloudServerAddress());
    }

    @Override
    public CloudServerLicenseInfo getCloudServerLicenseExpiration() {
        return cloudServerManager.getCloudServerLicenseExpiration();
    }

    @Override
    public CloudServerLicenseInfo getCloudServerClientAccess() {
        return cloudServerManager.getCloudServerClientAccess(getCloudServerAddress());
    }

    @Override
    public Map<String, String> getCloudServerConfiguration() {
        return cloudServerManager.getCloudServerConfiguration();
    }

    @Override
    public CloudServerConnectivityInfo getCloudServerConnectivityInfo() {
        String cloudServerAddress = getCloudServerAddress();
        // The address string is parsed into a ConnectionSettings, the same constructor used for the
        // stored cloudserver.list property.
        ConnectionSettings serverInfo = new ConnectionSettings(cloudServerAddress);
        return cloudServerManager.getConnectivityInfo(serverInfo);
    }

    @Override
    public Set<CloudServerDeviceInfo> getCloudServerNonOfflineDevices() {
        // Starts as an empty list, so a failed query still returns an empty set instead of
        // throwing.
        List<CloudServerDeviceInfo> r = new ArrayList<>();
        try {
            r = cloudServerManager.getNonOfflineDevices(getCloudServerAddress());
        } catch (Exception e) {
            // A null message or the exact text "Cloud Server is not configured" is not logged, so
            // the unconfigured case stays silent.
            if (e.getMessage() != null && !e.getMessage().equals("Cloud Server is not configured")) {
                log.warn("Cannot get device list from cloud server " + e.getMessage());
            }
        }

        if (r.size() > 0) {
            // Logs the count at most once per 240,000 ms (four minutes). After a log at 1,000,000
            // ms, a call at 1,200,000 ms stays silent, and one at 1,250,000 ms logs again and
            // resets the time.
            if (System.currentTimeMillis() - lastDevicesRequestTime > 240_000L) {
                log.info("Number of online devices found on cloud server: " + r.size());
                lastDevicesRequestTime = System.currentTimeMillis();
            }
        }
        // Collecting into a set drops any device equal to an earlier one in the list.
        return r.stream().collect(Collectors.toSet());
    }

    public void removeCloudServer(String address) {
        cloudServerManager.removeCloudServer(address);
    }

    public List<CloudServerApplicationInfo> getCloudApplications() {
        return cloudServerManager.getCloudApplications();
    }

    public List<CloudServerApplicationInfo> getAllCloudApplications() {
        return cloudServerManager.getAllCloudApplications();
    }

    public boolean isRestrictedClient() {
        return cloudServerManager.isRestrictedClient();
    }

    public boolean loadSimToDevice(String deviceId, CloudServerSim sim) {
        return cloudServerManager.loadSimToDevice(deviceId, sim);
    }

    public boolean unloadSimFromDevice(String deviceId) {
        return cloudServerManager.unloadSimFromDevice(deviceId);
    }

    public List<CloudServerSim> getAllSimCardForAgent(String agentId) {
        return cloudServerManager.getAllSimCardForAgent(agentId);
    }

    public boolean isPasswordAboutToExpire() {
        return cloudServerManager.isPasswordAboutToExpire();
    }

    public void sendLatestDevicesInteractions(Map<String, Date> lastInteractions) {
        cloudServerManager.sendLatestDevicesInteractions(lastInteractions);
    }

    public List<CloudServerMssbTerminal> getCloudServerMssbTerminal(String cloudSerial) {
        return cloudServerManager.getCloudServerMssbTerminal(cloudSerial);
    }

    public List<CloudServerNVProfile> getNVProfiles() {
        return cloudServerManager.getNVProfiles();
    }

    public void receiveIncomingCallForDevice(String destUdid, String srcPhoneNumber, int duration) {
        cloudServerManager.receiveIncomingCallForDevice(destUdid, srcPhoneNumber, duration);
    }

    public void receiveIncomingSMSForDevice(String destUdid, String srcPhoneNumber, String message) {
        cloudServerManager.receiveIncomingSMSForDevice(destUdid, srcPhoneNumber, message);
    }
}
