package com.torlelin.image;

import com.torlelin.image.agent.appium.backend.context.Context2;
import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.imagestudio.documentation.MethodDocumentation;
import com.torlelin.imagestudio.documentation.StepInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The commands of one client session. ControllerFactory hands it out as a proxy whose mediator
 * sends each call to the Controller method of the same name; QtpAddinController implements it
 * directly. Commands answer with the response map that ReportingLogic builds ("status", "text",
 * "textArray", ...).
 */
public interface ControllerInterface {

	// session and reporting

	String getClientID();

	void initCommandParams();

	void preExecutionChecking(String methodName);

	void postExecutionChecking(String methodName);

	void postExecution(String methodName);

	void aboutToExecute(String commandName, MethodDocumentation documentation, List<StepInfo> steps);

	void updatePostScreen();

	void releaseController();

	Map<String, Object> releaseClient();

	boolean bindDeviceBySN(String serialNumber);

	boolean unbindDeviceBySN(String serialNumber);

	boolean ownsDeviceBySN(String serialNumber);

	Map<String, Object> lockDevice(String query);

	Map<String, Object> lockPreReservedDevice(int timeout);

	String createNewManagerTest();

	void setAppiumStMode();

	void setCapabilities(Map<String, Object> capabilities);

	void addCapabilitiesToReport(Map<String, Object> capabilities);

	Map<String, Object> setShowReport(boolean showReport);

	Map<String, Object> setShowPassImageInReport(boolean showPassImage);

	Map<String, Object> setReporter(String format, String directory, String testName);

	Map<String, Object> generateReport(boolean releaseClient);

	Map<String, Object> report(String message, boolean status);

	Map<String, Object> reportWithResult(String imagePath, String message, boolean status, String result,
			String text, Map<?, ?> parameters, long startTime, long endTime);

	Map<String, Object> startStepsGroup(String caption);

	Map<String, Object> stopStepsGroup();

	Map<String, Object> setProjectBaseDirectory(String path);

	String convertClientPathToLocalPath(String clientPath);

	Map<String, Object> setProperty(String key, String value);

	Map<String, Object> setSpeed(String speed);

	Map<String, Object> setDefaultTimeout(int timeout);

	Map<String, Object> setDefaultClickDownTime(int clickDownTime);

	// device

	Map<String, Object> getDeviceProperty(String key);

	Map<String, Object> getProperty(String property);

	Map<String, Object> deviceAction(String action);

	Map<String, Object> run(String command);

	Map<String, Object> sleep(int time);

	Map<String, Object> capture(String caption);

	Map<String, Object> getVisualDump(String type);

	Map<String, Object> sendText(String text);

	Map<String, Object> closeKeyboard();

	Map<String, Object> isKeyboardOpen();

	Map<String, Object> shake();

	Map<String, Object> getNVProfiles();

	Map<String, Object> setNetworkConditions(String profile, int duration);

	Map<String, Object> getNetworkConnection(String connection);

	Map<String, Object> setNetworkConnection(String connection, boolean enable);

	Map<String, Object> getLocation();

	Map<String, Object> setLocation(String latitude, String longitude);

	Map<String, Object> clearLocation();

	Map<String, Object> enableMockLocation();

	// applications

	Map<String, Object> getInstalledApplications();

	Map<String, Object> getCurrentApplicationName();

	Map<String, Object> install(String path, boolean instrument, boolean keepData);

	Map<String, Object> installWithCustomKeystore(String path, boolean instrument, boolean keepData,
			String keystorePath, String keystorePassword, String keyAlias, String keyPassword);

	Map<String, Object> uninstall(String application);

	Map<String, Object> launch(String activityURL, boolean instrument, boolean stopIfRunning);

	Map<String, Object> startActivity(String packageName, String activityName, String launchPackage,
			String launchActivity, String intentAction, String intentCategory, String intentFlags,
			String extraArguments, boolean stopIfRunning, long timeout);

	Map<String, Object> applicationClose(String packageName);

	Map<String, Object> applicationClearData(String packageName);

	// elements

	Map<String, Object> click(String zone, String element, int index, int clickCount);

	Map<String, Object> clickElementOffset(String zone, String element, int index, int clickCount, int x, int y);

	Map<String, Object> clickCoordinate(int x, int y, int clickCount);

	Map<String, Object> dragCoordinates(int x1, int y1, int x2, int y2, int time);

	Map<String, Object> pinch(boolean inside, int x, int y, int radius, boolean horizontal);

	Map<String, Object> elementGetText(String zone, String element, int index);

	Map<String, Object> elementSendText(String zone, String element, int index, String text);

	Map<String, Object> elementGetProperty(String zone, String element, int index, String property);

	Map<String, Object> elementSetProperty(String zone, String element, int index, String property, String value);

	Map<String, Object> setPickerValues(String zone, String element, int index, int wheelIndex, String value);

	Map<String, Object> findElements(String zone, String parent, String by, String value);

	Map<String, Object> findByUiAutomator(String selector, boolean multiple);

	Optional<AppElement> getById(String id);

	void setAppiumContextForAll(String[] ids, Context2 context);

	Map<String, Object> hybridSelect(String zone, int index, String method, String value, String select);

	Map<String, Object> hybridRunJavascript(String zone, int index, String script);

	Map<String, Object> getCookie(String name);

	Map<String, Object> getAllCookiesCommand();

	Map<String, Object> getBrowserTabIdList();

	Map<String, Object> getCurrentBrowserTabId();

	Map<String, Object> switchToBrowserTab(String tabId);

	// touch

	Map<String, Object> touchDown(String zone, String element, int index);

	Map<String, Object> touchDownCoordinate(int x, int y);

	Map<String, Object> touchUp();

	Map<String, Object> touchMove(String zone, String element, int index);

	Map<String, Object> touchMoveCoordinate(int x, int y);

	Map<String, Object> startMultiGesture(String name);

	Map<String, Object> performMultiGesture();

	Map<String, Object> multiTouchDown(String zone, String element, int index, int finger);

	Map<String, Object> multiTouchDownCoordinate(int x, int y, int finger);

	Map<String, Object> multiTouchUp(int finger);

	Map<String, Object> multiTouchMove(String zone, String element, int index, int finger);

	Map<String, Object> multiTouchMoveCoordinate(int x, int y, int finger);

	Map<String, Object> multiWait(int time, int finger);
}
