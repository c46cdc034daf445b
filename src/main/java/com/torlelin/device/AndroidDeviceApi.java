package com.torlelin.device;

import com.torlelin.device.android.LocationProvider;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationTracker;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebElement;

/**
 * The operations that Android devices offer beyond Device: their injector and screen settings,
 * application install and launch, the current web element, instrumentation and screenshooter
 * modes, and Chrome.
 */
public interface AndroidDeviceApi {

	String getWebViewType();

	DeviceInjector getScreenInjector();

	void launchApp(LocationProvider locationProvider, boolean b);

	boolean isUiAutomatorEnabled();

	Dimension getScreenImageSize();

	AppInfo getPackageActivityVersion(String appPath, boolean instrumentable, boolean keepData, int instrumentationPort, String versionName, KeystoreConfig keystoreConfig);

	int getRowsCount(String s, int i, boolean b);

	void sendKeys(String keys, IdentifiedElement region);

	String getText();

	boolean scrollToElement(String locator, String value, int index);

	boolean uninstallApplication(String application, boolean keepData);

	List<String> listTestPackages();

	void setForceUnavailable(boolean forceUnavailable);

	boolean isForceUnavailable();

	Map<String, String> getProperties();

	void setNonInstrumentedMode(boolean nonInstrumentedMode);

	boolean isNonInstrumentedMode();

	void closeAllApplications();

	void startWithExtras(String pkg, String activity, String waitPackage, String waitActivity, String action, String category, String extra, String stringExtra, boolean forceStop, long timeout);

	boolean openUrl(String url, boolean relaunch, boolean instrumented);

	boolean waitForState(String required, long timeout);

	PortForwarder getAdbForwarder();

	ElementInfo findElementAtPoint(Point point);

	String readCounter(String counter);

	String formatCounter(String counter, String format);

	int getDisplayOrientation();

	void closeKeyboard();

	void swipeWheelPicker(ViewNode viewNode, int stepSize, String direction, int steps);

	OperationResult getOperationResult(String s, int n, int n2, WebElement webElement);

	boolean isChromeInForeground();

	boolean isRooted2();

	boolean isInstrumented();

	ChromeTabController getChromeDriver();

	/**
	 * Connects the DevTools client on the socket (the default one when null); url, when given, is
	 * reopened in a new tab if the current one does not answer.
	 */
	void launchChromeClient(String devToolsSocketName, boolean forward, String url, String pkg);

	boolean isDeviceReady();

	void setFlickSwipe(boolean isSwipe);

	boolean isScreenshooterAdb();

	boolean isScreenshooterUiAutomator();

	boolean isUiAutomatorSupported();

	AppInfo getCurrentPackage();

	OrientationTracker getScreenSettings();

	boolean isDeviceSupported();

	Object getElementAt(Point point);

	DeviceInfoImpl getDeviceInfo();

	/**
	 * Whether the device's orientation setting is auto_rotate: the captured image of a wide screen
	 * then follows the device's rotation.
	 */
	default boolean isRotatedDevice() {
		return Orientation.getOrientation(DeviceSetting.ORIENTATION.readProperty(getDeviceInfo())).isAutoRotate();
	}
}
