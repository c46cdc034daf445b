/*
 * Declares the device-automation operations an injector offers on top of image provision, device
 * control, mock location and screen run-mode callbacks. They cover touch and gesture input, text
 * entry, element lookup by property or UiAutomator selector, window hierarchy dumps, screen sleep
 * monitoring, orientation, battery and connectivity settings. runShell is the only member given a
 * body here.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.MockLocationHolder;
import com.torlelin.device.ScreenRunModeListener;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.AndroidWebElement;
import com.torlelin.device.android.ImageProvider;
import com.torlelin.device.android.UiObject;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Ternary;

import java.awt.Dimension;

public interface AutomatorInjector extends ImageProvider, AndroidDeviceControl, MockLocationHolder, ScreenRunModeListener {
	void close();

	void swipe(int quality, int rate, int port, int display, int skip, long timeout, boolean landscape, Dimension mSourceResolution);

	void sendText(String host, int port, boolean isProxy);

	String getForegroundPackage();

	void injectText(String value);

	boolean press(int x, int y, boolean minusOne);

	void setOrientationLock(int maxWidth);

	void setQuality(int quality);

	void setRefreshRate(int frameSkip);

	boolean release(int x, int y, boolean fullVisible);

	void touchMove(int x, int y);

	String getDeviceTime();

	/**
	 * The default rejects every call with an OPERATION_FAILURE InternalException and never reads
	 * cmd, so only an implementation that overrides it can run commands.
	 */
	@Override
	default public String runShell(String... cmd) {
		throw new InternalException(null, "Running adb via UiAutomator is not allowed", "OPERATION_FAILURE");
	}

	AndroidWebElement findByProperty(String by, String value, int index);

	void pinch(boolean debugMode, boolean crossApp, int appTabIndex, int quality, int skipFrames);

	void setFlickSwipe(boolean refreshFlag);

	void flickSwipe(int x, int y, int dx, int dy, int stepsNum);

	void startBatteryMonitor(boolean value);

	void stopBatteryMonitor();

	String dumpWindowHierarchy();

	boolean changeOrientation(String newLoc);

	@Override
	Ternary getAvailability();

	void doubleClick(int count, int delayBetweenTaps, long fingerId);

	void click(int x, int y);

	void longClick(int x, int y, int fingerId);

	void touchDown(int x, int y);

	UiObject[] findByUiAutomator(String selector, boolean firstMatch);

	void touchUp(int x, int y);

	OperationResult sendTextToElement(ViewNode node, String[] args);

	OperationResult swipeText(ViewNode node, String[] names);

	OperationResult setWheelValue(ViewNode node, String[] names);

	OperationResult swipeWheelBySteps(ViewNode node, String... propertyNames);

	void startScreenListening();

	void disableWakeMonitor();

	/**
	 * stopScreenMonitor and wakeScreen share their signatures with public methods of
	 * BaseAutomatorInjector, so a subclass of that class implementing this interface satisfies
	 * them by inheritance.
	 */
	void stopScreenMonitor();

	void wakeScreen();

	String dumpAllWindowsHierarchy();

	String getCurrentAppPackage();

	boolean isAppRestricted(String url);

	void init(Boolean commandInjectionEnabled, boolean animationsEnabled);

	void closeRecentApps();

	void setCustomKeyboard(String defaultUiObjectSourcePackage);

	String getCurrentAppActivity();

	void setBlockInstructions(BlockInstractions blockInstractions);

	Dimension getDisplaySize();

	Boolean isFingerprintHardwareAvailable();

	void setConnection(String flagName, boolean value);

	boolean getConnectionStatus(String pkg);

	boolean skipChromeFirstRunActivity();

	void unlockDevice();

	void lockScreenDisplay(boolean enabled);

	void setBatteryReportInPercents(String mode);

	Double getFullBatteryCapacity();

}
