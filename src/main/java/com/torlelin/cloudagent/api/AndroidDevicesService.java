package com.torlelin.cloudagent.api;

import com.torlelin.device.MockLocation;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.UiObject;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The Android device service of a device host agent; AgentManagementClientFactory
 * .createAndroidService gives a client. Devices are named by serial number.
 */
public interface AndroidDevicesService {

	String[] getAllAndroidDevices();

	boolean isAdbConnected();

	/**
	 * The agent port that streams DeviceConnectionMessage objects.
	 */
	int getAndroidConnectionServingPort();

	void addAndroidDeviceListChangeListener(byte[] header, String id);

	void removeAndroidDeviceListChangeListener(byte[] header, String id);

	String getDeviceProperty(String serialNumber, String name);

	String getDeviceSystemProperty(String serialNumber, String name);

	Map<String, String> getProperties(String serialNumber);

	boolean isOnline(String serialNumber);

	boolean isOffline(String serialNumber);

	boolean isEmulator(String serialNumber);

	String getName(String serialNumber);

	String getLanguage(String serialNumber);

	Future<Integer> getBattery(String serialNumber);

	Double getFullBatteryCapacity(String serialNumber);

	void setBatteryReportInPercents(String serialNumber, boolean inPercents);

	String executeShellCommand(String serialNumber, String command, long timeout);

	byte[] getDeviceScreenshot(String serialNumber);

	void createForward(String serialNumber, int localPort, int devicePort);

	void removeForward(String serialNumber, int localPort, int devicePort);

	/**
	 * Pushes a file uploaded before (UploadFileLogic) to the device.
	 */
	void pushFile(String serialNumber, String uploadedFile, String remotePath);

	/**
	 * Copies a device file to the agent and returns the name to download it by.
	 */
	String pullFilePathToDHM(String serialNumber, String remotePath);

	void installPackage(String serialNumber, String command, boolean successExpected, String... parameters);

	String uninstallPackage(String serialNumber, String packageName);

	void rebootDevice(String serialNumber, String into);

	void startCollectingDeviceEvents(String serialNumber);

	String getCollectedDeviceEvents(String serialNumber);

	int getDeviceLoggingServicePort();

	void registerAndroidLogger(String serialNumber, String loggerId);

	boolean isAndroidLoggerRunning(String loggerId);

	void stopAndroidLogger(String serialNumber, String loggerId);

	/** The logger id is the 4 bytes that the agent's logging service sent on connect. */
	void registerAndroidLogger(String serialNumber, byte[] loggerId);

	boolean isAndroidLoggerRunning(byte[] loggerId);

	void stopAndroidLogger(String serialNumber, byte[] loggerId);

	boolean isAppRestricted(String serialNumber, String packageName);

	void setScreenMode(String serialNumber, ScreenRunMode mode);

	int getUiautomatorMonitorServicePort();

	int getUiautomatorImagesServicePort();

	/**
	 * Starts sending the device's UiAutomator frames on the images service port.
	 */
	void startUIAutomatorScreenConnection(String serialNumber);

	/**
	 * Starts sending the device's UiAutomator monitor data on the monitor service port.
	 */
	void startUIAutomatorMonitorConnection(String serialNumber);

	/**
	 * A stream of serialized MonitorData objects.
	 */
	InputStream createMonitorsStream(String serialNumber);

	/**
	 * A stream of serialized ScreenData objects.
	 */
	InputStream createScreenStream(String serialNumber);

	void uiautomatorInit(String serialNumber);

	void uiautomatorClose(String serialNumber);

	void uiautomatorSwipe(String serialNumber, int startX, int startY, int endX, int endY, int steps, long lifeTime,
			boolean usingJMonkey, Dimension size);

	void uiautomatorFlickSwipe(String serialNumber, int startX, int startY, int endX, int endY, int time);

	void uiautomatorSetFlickSwipe(String serialNumber, boolean flickSwipeMode);

	void uiautomatorSendText(String serialNumber, String text, int timeout, boolean injectOnly);

	void uiautomatorInjectText(String serialNumber, String text);

	/**
	 * Types text into the element of the given class at the given bounds.
	 */
	OperationResult uiautomatorSendText(String serialNumber, String className, int x, int y, int width, int height,
			String text);

	OperationResult uiautomatorSwipeText(String serialNumber, String className, int x, int y, int width, int height,
			String text);

	OperationResult uiautomatorSetWheelValue(String serialNumber, String className, String wheel, String value,
			String bounds);

	OperationResult uiautomatorSwipeWheelBySteps(String serialNumber, String className, String wheel, String direction,
			String steps, String bounds);

	String uiautomatorGetForegroundPackage(String serialNumber);

	void uiautomatorSetQuality(String serialNumber, int quality);

	void uiautomatorSetRefresh(String serialNumber, int frameEveryNLoops);

	void uiautomatorTouchDown(String serialNumber, int x, int y);

	void uiautomatorTouchMove(String serialNumber, int x, int y);

	void uiautomatorTouchUp(String serialNumber, int x, int y);

	void uiautomatorClick(String serialNumber, int x, int y);

	void uiautomatorDoubleClick(String serialNumber, int x, int y, long lifeTime);

	void uiautomatorLongClick(String serialNumber, int x, int y, int time);

	void uiautomatorPinch(String serialNumber, boolean pinchOut, boolean isGesture, int x, int y, int span);

	String uiautomatorGetDeviceTime(String serialNumber);

	String uiautomatorRunAdbShell(String serialNumber, String command);

	void uiautomatorCloseRecentApps(String serialNumber);

	void uiautomatorStartBatteryMonitor(String serialNumber, boolean startScreenOnBattery);

	void uiautomatorStopBatteryMonitor(String serialNumber);

	String uiautomatorDumpWindowHierarchy(String serialNumber);

	String uiautomatorDumpAllWindowsHierarchy(String serialNumber);

	void uiautomatorChangeOrientation(String serialNumber, boolean landscape);

	void uiautomatorUnlockDevice(String serialNumber);

	String uiautomatorGetDisplayMetrics(String serialNumber);

	Boolean uiautomatorIsFingerprintHardwareAvailable(String serialNumber);

	void uiautomatorClearLocation(String serialNumber);

	void uiautomatorEnableMockLocation(String serialNumber);

	MockLocation uiautomatorGetLocation(String serialNumber);

	void uiautomatorSetLocation(String serialNumber, MockLocation location);

	UiObject[] findByUiAutomator(String serialNumber, String selector, boolean onlyFailed);

	void uiautomatorSetConnection(String serialNumber, String name, boolean enable);

	boolean uiautomatorGetConnectionStatus(String serialNumber, String name);

	boolean uiautomatorSkipChromeFirstRunActivity(String serialNumber);

	void uiautomatorLockScreenDisplay(String serialNumber, boolean lock);

	void chromeInitClient(String serialNumber, boolean b, long connTimeout);

	void chromeNavigate(String serialNumber, String url);

	String chromeExecuteJavaScript(String serialNumber, String script, long timeout);

	boolean chromeWaitForPageToLoad(String serialNumber, long timeout);

	void chromeClose(String serialNumber);

	boolean chromeIsCurrentTabActive(String serialNumber, int id);

	String chromeGetActiveTabId(String serialNumber);

	List<String> chromeGetTabIdList(String serialNumber);

	boolean chromeSwitchToTab(String serialNumber, String tabId);

	String chromeDriverExecuteScript(String serialNumber, String script, long timeout);

	void chromeDriverNavigate(String serialNumber, String url);

	void chromeDriverClose(String serialNumber);

	String chromeDriverGetActiveTabId(String serialNumber);

	List<String> chromeDriverGetTabIdList(String serialNumber);

	boolean chromeDriverSwitchToTab(String serialNumber, String tabId);
}
