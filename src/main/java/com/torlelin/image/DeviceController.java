/*
 * Defines the control surface of a test device on top of ScreenProvider: screen and zone
 * rectangles, clicks, touches, drags, pinches and multi-finger input, element lookup in ViewNode
 * dumps and Selenium WebElements, app launch and data, logs, mock location and browser tabs. Most
 * members are abstract, so each device type implements them. The default methods either route
 * through an abstract member, as click does through clickElement and movePickerWheel through
 * performAction, or throw InternalException on devices that do not override them. isSupported,
 * getMonitorLog and getScreenGrabDelay return neutral values instead of throwing.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;
import com.torlelin.device.MockLocation;
import com.torlelin.device.AppInfo;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.imagestudio.model.Originator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.openqa.selenium.WebElement;

/**
 * An implementing class must give a body for every abstract member; only the default methods below
 * can be left out, and most of those throw unless overridden.
 */
public interface DeviceController extends ScreenProvider {

	/**
	 * Returns a Swing JComponent, so building or changing it belongs on the Swing event thread.
	 */
	JComponent getDeviceScreen();

	Rectangle getZoneRectangle(String zone);
	
	boolean isZonePresent(String name);

	void flickElement(String text, String type, int index, boolean next, int duration,
			int flickWidth);

	/**
	 * Element click by type and index plus offsets; the default click below calls it with type
	 * null and index -1, passing its x and y in the offset slots.
	 */
	void clickElement(String type, int index, int offsetX, int offsetY, int count, boolean flag, int duration);

	/**
	 * Clicks at (x, y) of the screen; the application title and window id name the window on
	 * devices that have several, and the others ignore them.
	 */
	default void click(String appTitle, String windowId, int x, int y, int count, boolean flag, int duration) {
		// The null type and index -1 go in with x and y as the offsets; appTitle and windowId are
		// not used here, so only overriding devices act on them.
		clickElement(null, -1, x, y, count, flag, duration);
	}

	void clickNode(ViewNode node, int flags, String name, int value);

	void sendMultiGesture(int x, int y, int contentType, int metaType, int messageId,
			int flags, int outlineId);

	void sendTouchDown(int x, int y);

	void sendTouchMove(int x, int y);

	void sendTouchCancel(int x, int y);

	void touchUp();

	void setTouchPoint(Point p);

	Point getTouchPoint();

	boolean isTouchDown();

	void drag(int startX, int startY, int endX, int endY, int orientation, long flags);

	Rectangle waitForZone(String zone, int timeout);

	Rectangle getScreenRectangle();

	Screen getScreenInFullQuality();

	void setZoneRectangle(String zone, int x, int y, int width, int height);

	ArrayList<String> listZoneNames();

	void selectElement(String type, int index);

	void setApplicationTitle(String title);

	boolean accept(String text);

	void openDevice();

	void closeDevice();

	void openDeviceSession();

	void closeDeviceReflection();

	boolean waitForBoot(long flags);

	Originator getOriginator();

	/**
	 * Two dump overloads, one taking a CodeLoc plus any number of method names and the other a
	 * single DumpOptions; both return a ViewNode of the kind that clickNode, getNodePath and
	 * performAction accept.
	 */
	ViewNode getDump(CodeLoc dumpSource, String... methods);

	ViewNode getDump(DumpOptions options);

	AppInfo getPackageActivityDetail(String application, boolean runTime);

	List<String> listAppNames();

	List<String> listInstalledApps(boolean b);

	IdentifiedElement getLastResult();

	void registerCommandHandler(String type, ArgumentMap map);

	WebElement findWebElement(String type, String gesture, int index, long positionX, Rectangle viewRect, boolean positionY, Rectangle insideRect);

	List<WebElement> getWebElements(String type, String gesture);

	void resetWebSession();

	void setSearchResult(String type, IdentifiedElement searchResult);

	String getCurrentUrl();

	String openUrl(String type, String url);

	String getElementProperty(String item, String name);

	boolean hasPackageActivity(String type, boolean flag);

	boolean isNativeWebView();

	DeviceType getDeviceType();

	String getProperty(String deviceProperty);

	void applicationClearData(String appName);

	boolean applicationClose(String applicationName);

	boolean launchApplication(String bundleId, String bundleName, int flags);

	void setMonitorTestState(String testName);

	String getElementText(String type, int index, String x, long y);

	boolean waitForElement(String type, long flags);

	String getElementText(WebElement element, int index, String content, long flags);

	WebElement findWebView(String webViewId, int Id, String url);

	WebElement findWebView(String type, int index, String url, ViewNode node);

	public int countElements(String x, int y, String width, String height);

	public int countElementsInRect(String type, int param, String webViewId, String url, Rectangle viewRect);

	WebElement findHybridElement(String elementIndex, int index, String systemState, String text, int width, boolean flag, Rectangle rect, boolean flag2, boolean flag3);

	boolean isElementVisible(String type, boolean flag, boolean flag2);

	String readElement(String type, int index, long flags);

	void sendElementData(String type, int index, String content, String walletType, String extra, long flags);

	boolean setFlagPair(boolean flag, boolean flag2);

	void clearDeviceLog();

	void setRedToBlue(boolean flag);

	void dismissKeyboard();

	/**
	 * getDeviceLog returns the log as one String and getDeviceLogLines returns it as an array;
	 * both take the same kind of long flags.
	 */
	String getDeviceLog(long flags);

	String[] getDeviceLogLines(long flags);

	String[] getNodePath(ViewNode ancestor, int ancestorIndex);

	void clearAllSms();

	void displayTmpRectangle(Rectangle rectangle);

	void displayTmpArrow(Point startPoint, Point endPoint, boolean antiClockwise, boolean slow);

	void displayTmpSight(Point center, int radius, int color);

	String evaluate(String text);

	String setDeviceProperty(String value, String name);

	void startMonitor(String testName);

	String getDeviceId();

	String getDeviceModel();

	String getDeviceVersion();	

	/**
	 * Reports the outcome through OperationResult instead of throwing; as movePickerWheel shows, a
	 * non-null result whose isError is true marks failure, and getResult supplies the text for the
	 * failure message.
	 */
	OperationResult performAction(ViewNode elementId, ElementOperation actionType, String... actionParams);

	/**
	 * Moves a picker wheel the given number of steps in a direction ("up" or "down") through the
	 * MOVE_WHEEL element operation. A failed operation ends in an OperationFailureException.
	 */
	default void movePickerWheel(ViewNode element, int stepSize, String direction, int steps) {
		// Parameters go in the order step size, direction, step count, all as strings; for example
		// stepSize 2, "down", steps 3 becomes "2", "down", "3".
		OperationResult result = performAction(element, ElementOperation.MOVE_WHEEL, String.valueOf(stepSize), direction, String.valueOf(steps));
		// A null result passes as success; only a non-null error result throws, with the step
		// count and the result's text in the message.
		if (result != null && result.isError()) {
			throw new com.torlelin.image.agent.OperationFailureException(null, "Failed to move picker wheel " + steps + " steps. " + result.getResult());
		}
	}

	void setMonitorDuration(long x);

	void setScreenRunMode(ScreenRunMode screenRunMode);

	boolean pinch(boolean in ,int touches,int finger1,int finger2,boolean diagonal);

	void resetLocation();

	MockLocation getLocation();

	void setLocation(MockLocation mockLocation);

	void clearLocation();

	void shake();

	int getElementCoordinate(String type, int index, boolean left);

	OperationResult performWebAction(String locator, int type, int index, WebElement element);

	List<WebElement> getWebViews();

	boolean isEmulator();

	boolean waitForIdle(long flags);

	boolean isRecording();

	boolean isActive();

	void setPosition(int position);

	void fingerDown(int finger);

	void fingerUp(int finger);

	void setMultiTouch(boolean multi);

	void fingerMove(int finger);

	int getFingerCount();

	void sendGesture(int x, int y, int index, int type, int gesture);

	double getScaleX();

	double getScaleY();

	AppInfo getForegroundPackage();

	void simulateCapture(String captureName);
	
	/**
	 * Opens the URL in the device's browser, relaunching the browser first when relaunch is set;
	 * devices with a browser implement it.
	 */
	default boolean openUrl(String url, boolean relaunch, boolean instrumented) {
		// Throws on every device that does not override it, with the USER_INPUT_ERROR code rather
		// than the OPERATION_FAILURE code that getCurrentActivity and setDebugMode use.
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	/**
	 * Types the text into the focused element (objectId null) or the given one, waiting delay ms
	 * first; devices that can type implement it.
	 */
	default void sendText(String value, String objectId, int delay, boolean instr, int cachingInterval, int typingDelay) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	/**
	 * Replays a list of TouchEvent objects; without an override it throws the same
	 * USER_INPUT_ERROR exception as openUrl and sendText.
	 */
	default void performTouches(List<TouchEvent> touchEvents) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	};
	
	boolean isConnected();

	void startActivity(String type, String data, String folderName, String filesNames, String fileType, String type2, String walletType, String walletProvider, boolean monitor, long flags);

	void setBoolean(String type, Boolean skipEmptyFolders);

	boolean isAppSupported(String name);

	String getCurrentBrowserTabId();

	List<String> getBrowserTabs();
	
	boolean selectBrowserTab(String value);
	
	/**
	 * Same default as performTouches, with the same user input error code.
	 */
	default void clearAllSmsNotSupported() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");

	};
	
	/**
	 * Defaults to throwing with the OPERATION_FAILURE code, unlike the USER_INPUT_ERROR defaults
	 * above, so a caller can tell the two kinds apart by code.
	 */
	default String getCurrentActivity() {
		throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
	}
	
	default void setDebugMode(boolean mode) {
		throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
	}
	
	/**
	 * Returns true unless a device overrides it, so any device counts as supported by default.
	 */
	default boolean isSupported() {
		return true;
	}

	/**
	 * The summary of the device's monitors that the report adds to a step's log line; null when
	 * nothing is monitored.
	 */
	default String getMonitorLog() {
		return null;
	}

	/**
	 * How long after a step, in ms, the screen shows the step's result, so that the post-step
	 * screen is grabbed no earlier; none by default.
	 */
	default long getScreenGrabDelay() {
		return 0;
	}

}
