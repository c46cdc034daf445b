/*
 * Works out where a device's agent is reached and whether that link is secured, using the cloud
 * server's record for the device. updateFromCloud finds the device's online record and falls back
 * to a given host if there is none. applyCloudInfoWithHosts chooses between single-port routing, a
 * caller's set of known hosts, the current address and the resolver. The class also compares two
 * devices by serial number and splits an OS version string into two parts.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;

import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfoUpdater {

    /**
     * Takes the first non-offline cloud record whose id matches the serial number
     * case-insensitively and whose status is online.
     */
    public static void updateFromCloud(String defaultAgentHost, DeviceInfoImpl deviceInfo) {
        try {
            Optional<CloudServerDeviceInfo> deviceInfoFromCloud =
                    CloudServerController.CONTROLLER.getCloudServerNonOfflineDevices()
                            .stream()
                            .filter(c -> deviceInfo.getSerialNumber().equalsIgnoreCase(c.getDeviceId()))
                            .filter(c -> "online".equalsIgnoreCase(c.getDeviceStatus()))
                            .findFirst();

            if (deviceInfoFromCloud.isPresent()) {
                applyCloudInfo(deviceInfo, deviceInfoFromCloud.get());
            } else {
                deviceInfo.setAgentHost(defaultAgentHost);
                // In single-port mode the fallback still takes the session's secure-single-port
                // flag; otherwise the secured flag is left untouched.
                if (CloudServerLogic.getSessionInstance().isSinglePort()) {
                    deviceInfo.setSecured(CloudServerLogic.getSessionInstance().isSecureSinglePort());
                }
            }
        } catch (Exception e) {
            //ignored, the device info is left as it is
        }
    }


    public static void applyCloudInfo(DeviceInfoImpl deviceInfo, CloudServerDeviceInfo cdInfo) {
        applyCloudInfoWithHosts(deviceInfo, cdInfo, null);
    }


    /**
     * Order of choice: single-port routing when the record has an agent path, then the public
     * address and then the internal address if found in hosts, then the current agent host if it
     * equals either, then the resolver. For example, with public pub:443, internal int:7000 and
     * hosts holding int:7000, the agent host becomes int:7000.
     */
    public static void applyCloudInfoWithHosts(DeviceInfoImpl deviceInfo, CloudServerDeviceInfo cdInfo,
                                               Set<String> hosts) {
        String nodeInternalIp = cdInfo.getAgentInternalHost();
        String nodeExternalIP = cdInfo.getAgentHost();

        // Both ports are parsed before anything is set, so a null or non-numeric port throws
        // NumberFormatException and leaves the record unchanged.
        int nodeInternalPort = Integer.valueOf(cdInfo.getAgentInternalPort());
        int nodeExternalPort = Integer.valueOf(cdInfo.getAgentPort());

        String publicAddress = nodeExternalIP + ":" + nodeExternalPort;
        String internalAddress = nodeInternalIp + ":" + nodeInternalPort;

        CloudServerLogic cloudServerLogic = CloudServerLogic.getSessionInstance();
        if (cloudServerLogic.isSinglePort() && cdInfo.getAgentPath() != null && !cdInfo.getAgentPath().isEmpty()) {
            // The agent is reached through the cloud server's own host and port, with the record's
            // agent path appended.
            deviceInfo.setAgentHost(cloudServerLogic.getServerHost() + ":" + cloudServerLogic.getServerPort() + cdInfo.getAgentPath());
            deviceInfo.setSecured(cloudServerLogic.isSecureSinglePort());
            // This return comes before the try, so the finally below does not replace the
            // session's secure flag with the record's.
            return;
        }
        try {
            if (hosts != null && !hosts.isEmpty()) {
                if (hosts.contains(publicAddress)) {
                    deviceInfo.setAgentHost(publicAddress);
                    return;
                }
                if (hosts.contains(internalAddress)) {
                    deviceInfo.setAgentHost(internalAddress);
                    return;
                }
            }
            //If the current IP is either of those, there is no need to change the agent host
            if (deviceInfo.getAgentHost() != null && (deviceInfo.getAgentHost().equals(publicAddress) ||
                    deviceInfo.getAgentHost().equals(internalAddress))) {
                return;
            }
            //Otherwise let the resolver choose between the public and the internal address
            Object[] addressToSet;
            try {
                // Equal public and internal addresses need no resolution.
                if (publicAddress.equals(internalAddress)) {
                    deviceInfo.setAgentHost(internalAddress);
                } else {
                    addressToSet = AgentAddressResolver.resolve(nodeExternalIP, nodeExternalPort, nodeInternalIp, nodeInternalPort);
                    // The resolver's first two array elements are joined as host:port.
                    deviceInfo.setAgentHost(addressToSet[0] + ":" + addressToSet[1]);
                }
            } catch (Exception e) {
                // Just use public address even if it throws an exception
                deviceInfo.setAgentHost(publicAddress);
            }
        } finally {
            // Runs on every path inside the try, including the early returns, so on those paths
            // the secured flag follows the record.
            deviceInfo.setSecured(cdInfo.isSecured());
        }
    }



    /**
     * Returns false when either device or its info is null, or when the first serial number is
     * null. Otherwise the serial numbers are compared case-sensitively, unlike the
     * case-insensitive cloud matching above.
     */
    public static boolean isSameDevice(Device deviceOne, Device deviceTwo) {
        if (deviceOne == null || deviceTwo == null) {
            return false;
        }

        if (deviceOne.getDeviceInfo() == null || deviceTwo.getDeviceInfo() == null) {
            return false;
        }

        if (deviceOne.getDeviceInfo().getSerialNumber() == null) {
            return false;
        }
        return deviceOne.getDeviceInfo().getSerialNumber().equals(deviceTwo.getDeviceInfo().getSerialNumber());
    }


    /**
     * Returns {major.minor, build.revision}, with missing parts as 0: 9.3.5 gives 9.3 and 5.0, and
     * 10 gives 10.0 and 0.0. A string with no digit makes find fail, so group(1) throws
     * IllegalStateException.
     */
    public static String[] parseOsVersion(String version) {
        Pattern p = Pattern.compile("(\\d+)(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)");
        Matcher m = p.matcher(version);
        m.find();
        String major = m.group(1);
        String minor = "0";
        String build = "0";
        String revision = "0";
        if (m.group(2) != null) {
            minor = m.group(2);
        }
        if (m.group(3) != null) {
            build = m.group(3);
        }
        if (m.group(4) != null) {
            revision = m.group(4);
        }
        return new String[]{major + "." + minor, build + "." + revision};
    }
}
