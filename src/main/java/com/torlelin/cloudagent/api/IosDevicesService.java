package com.torlelin.cloudagent.api;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The iOS device service of a device host agent; AgentManagementClientFactory.createIosService
 * gives a client. Devices are named by serial number (udid).
 */
public interface IosDevicesService extends ScreenConnectionListener {

	Map<String, String> getDeviceProperties(String serialNumber);

	void rebootDevice(String serialNumber);

	boolean isVersionAtLeast(int major, int minor);

	void installApplication(String uploadedPath, String serialNumber);

	void uninstallApplication(String bundleId, String serialNumber);

	void startApplication(String serialNumber, String bundleId);

	boolean killApplication(String bundleId, String serialNumber);

	List<IosApplicationInfo> getApplicationsInfo(String serialNumber);

	Map<String, String> getAppProps(String serialNumber, String bundleId);

	String getCurrentFrontMostApp(String serialNumber);

	void setCurrentFrontMostApp(String serialNumber, String bundleId);

	String getLastFrontMostApp(String serialNumber);

	void sendHome(String serialNumber);

	/**
	 * Unlocks the device's screen; false when it could not.
	 */
	boolean unlockDevice(String serialNumber);

	/**
	 * Closes every running application of the device.
	 */
	void killAllRunningApps(String serialNumber);

	/**
	 * How the agent caches the device's screen images: the aging factor, the slices the screen is
	 * cut into across and down, and the most images kept by the agent and by this client.
	 */
	void setDeviceCachedImageParameters(String serialNumber, double agingFactor, int xSlices, int ySlices,
			int maxServerCacheSize, int maxClientCacheSize);

	void mayfly(String serialNumber);

	void setDeviceQuality(int quality, String serialNumber);

	String getDeviceLog(String serialNumber, long timeout);

	void stopSyslogCollection(String serialNumber);

	void stopIosDebugService();

	void setLocation(String serialNumber, String latitude, String longitude);

	void clearLocation(String serialNumber);

	void startDeviceResourceUsageInfo(String serialNumber);

	void stopDeviceResourceUsageInfo(String serialNumber);

	IosDeviceResourceInfo getDeviceLastResourceInfo(String serialNumber);

	void startEnergyMonitor(String serialNumber, String bundleId);

	void stopEnergyMonitor(String serialNumber, String bundleId);

	/**
	 * The last energy sample of the application as JSON, or null when none arrived.
	 */
	String getLastEnergySample(String serialNumber, String bundleId);

	InputStream startScreenStream(String serialNumber, String sessionId);

	/**
	 * One screenshot of the device as PNG bytes, or null when none could be taken.
	 */
	byte[] getDeviceScreenshotPng(String serialNumber);

	void createInstrumentsConnection(String uploadedPath, String serialNumber, String script, String bundleId);

	boolean getCachedInstrumentsConnection(String serialNumber);

	String[] getInstrumentsConnectionOutput(String serialNumber);

	void closeInstrumentsConnection(String serialNumber);

	/**
	 * Whether the device's UI automation (instruments) connection on the agent still answers.
	 */
	boolean isUiAutomationConnectionAvailable(String serialNumber);

	/**
	 * The device log lines gathered since the last call: their text, or the entries themselves.
	 */
	Object getSyslogData(String serialNumber);

	void verifyDeviceStable(String serialNumber);

	boolean isXCConnectionAvailable(String serialNumber);

	void closeXCConnection(String serialNumber);

	void closeXCConnectionForcibly(String serialNumber);

	void createWebinspectorConnection(String serialNumber);

	Map<Integer, String[]> webinspectorGetTabs(String serialNumber);

	void webinspectorNavigate(String serialNumber, String url);

	String webinspectorRunJs(String serialNumber, String script);

	String webinspectorRunJs(String serialNumber, String script, String frameId);

	String webinspectorRunJs(String serialNumber, String script, Integer frameId);

	void webinspectorClose(String serialNumber);
}
