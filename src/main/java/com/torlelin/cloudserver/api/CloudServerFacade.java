package com.torlelin.cloudserver.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The remote interface of the cloud server; CloudServerClientFactory.create gives a client that
 * calls it with the credentials set there. Times are in milliseconds of the client clock.
 */
public interface CloudServerFacade {

	String getVersion();

	boolean isClientVersionSupported(String clientVersion);

	CloudServerUserInfo getCurrentUser();

	Collection<CloudServerProjectInfo> getCurrentUserProjects();

	Map<String, String> getCloudServerConfiguration();

	CloudServerLicenseInfo checkLicenseExpiration();

	CloudServerLicenseInfo checkLicense(Map<String, String> licenses);

	boolean isCollectSupportDataAllowedForAnyUser();

	Collection<CloudServerDeviceInfo> getDevices(long currentTime);

	CloudServerDeviceInfo getDevice(String agentId, long currentTime);

	void updateDeviceInfo(CloudServerDeviceInfo deviceInfo);

	void makeSureIosDeviceInitialized(String deviceId);

	void reserveDevice(String deviceId, String username, String host, DateTime ownershipStart, DateTime ownershipEnd,
			long currentTime);

	void releaseDevice(String deviceId, String username, String host, long currentTime);

	void releaseDevice(String deviceId, String username, String host, long currentTime, boolean shouldUpdateCache);

	void setCurrentReservationHost(String deviceId, String host);

	Collection<CloudServerReservationInfo> getDeviceReservations(String deviceId, long currentTime);

	void deleteReservation(String deviceId, DateTime ownershipStart, DateTime ownershipEnd, long currentTime);

	int getDefualtReservationTimeInHours();

	int getDefaultReservationTimeInMinutes();

	void sendLastDevicesInteractions(Map<String, Date> latestDevices);

	Collection<CloudServerApplicationInfo> getApplications();

	Collection<CloudServerApplicationInfo> getAllApplications();

	String getBundleIdForApplication(String appName, String deviceId);

	void installCloudApplication(String file, String bundleId, boolean instrument, boolean keepData);

	void installCloudApplicationByNameAndVersion(String file, String appName, String bundleId, boolean instrument,
			boolean keepData, String keystoreHandle);

	void installCloudApplicationByID(long applicationId, String deviceId);

	void installCloudApplicationByID(long applicationId, String deviceId, boolean keepData);

	void installCloudApplicationByID(long applicationId, String deviceId, boolean instrument, boolean keepData);

	void installCloudApplicationByID(long applicationId, String deviceId, boolean instrument, boolean keepData,
			String keystoreHandle);

	void uninstallCloudApplication(String agentId, String bundleId, boolean keepData);

	String extractRemoteLangfilesForApplication(String appName, String deviceType);

	byte[] getSigningDataFor(String keyHash);

	Collection<RestrictedAppInfo> getCurrentUserAndroidRestrictedApplications();

	void setReportToTestRequest(String text, String projectId, String executionId);

	Collection<CloudServerNVProfile> getNVProfiles();

	void applyProfile(String deviceId, String projectId, String executionId, String nvProfileId);

	void cancelProfileApply(String deviceId, String profileId);

	NVStats getNVStats(String appBundle);

	AudioLineInfo getAudioLineInfo(String deviceId);

	List<CloudServerSim> getAllSimCardForAgent(String agentId);

	void loadSimToDevice(String deviceId, CloudServerSim sim);

	void unLoadSimToDevice(String deviceId);

	List<CloudServerMssbTerminal> listMssbDevicesForDHM(String deviceId);

	void initiateCallToDevice(String deviceId, String phoneNumber, String callbackUrl, int delay);

	void initiateSMSToDevice(String deviceId, String phoneNumber, String message, String callbackUrl);

	void startPcapCapture(String deviceId, String intent);

	void stopPcapCapture(String deviceId, String sessionId);
}
