package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the agent asks of the cloud server it is connected to; the cloud cache polls it.
 */
public interface CloudServerService {

	boolean isConnectedToCloudServer();

	String getCloudServerAddress();

	CloudServerUserInfo getCloudServerUserInfo();

	CloudServerLicenseInfo getCloudServerLicenseExpiration();

	CloudServerLicenseInfo getCloudServerClientAccess();

	Map<String, String> getCloudServerConfiguration();

	CloudServerConnectivityInfo getCloudServerConnectivityInfo();

	Set<CloudServerDeviceInfo> getCloudServerNonOfflineDevices();

	List<CloudServerSim> getAllSimCardForAgent(String agentId);
}
