/*
 * Declares the contract for driving one Android device through uiautomator: taps, gestures and key
 * input, window-hierarchy dumps and element lookup, image-based text and wheel operations,
 * connection and property switches, and registration of monitors, screen listeners and event
 * listeners. It holds no state or call order of its own; every member is abstract and defined by
 * the implementing class.
 */
package com.torlelin.device.android;

import com.torlelin.cloudagent.device.ScreenListener;
import com.torlelin.device.AutomatorKey;
import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.app.DeviceAppBlockEventListener;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;
import com.torlelin.utils.Ternary;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

/**
 * Its screen, monitor, listener, app-state and orientation methods are handed on to
 * UiAutomatorScreenMonitor.
 */
public interface UiAutomatorDevice2 {

    boolean setOrientation(String locator);

    String getDisplayMetricsJson();

    String dumpAllWindowsHierarchy();

    void terminate();

    void closeRecentApps();

    boolean click(int x, int y);

    boolean longClick(int fromX, int fromY, long milSec);

    boolean doubleClick(int fromX, int fromY, long milSec);

    /**
     * touchDown, touchUp and touchMove take only coordinates, unlike the send variants below,
     * which add the doubleClick flag.
     */
    boolean touchDown(int fromX, int fromY);

    /**
     * The overloads without doubleClick sit beside these; callers pick per gesture.
     */
    boolean sendTouchDown(int fromX, int fromY, boolean doubleClick);

    boolean touchUp(int fromX, int fromY);

    boolean sendTouchUp(int fromX, int fromY, boolean doubleClick);

    boolean touchMove(int toX, int toY);

    boolean sendTouchMove(int toX, int toY, boolean doubleClick);

    String dumpWindowHierarchy();


    /**
     * Four corner points plus a duration in milliseconds describe the two-finger movement.
     */
    void sendTwoPointerGesture(Point upperLeft, Point upperRight, Point bottomLeft, Point bottomRight,
            int milSec);

    boolean swipe(int fromX, int fromY, int toX, int toY, long steps);

    /**
     * secondFinger, a Dimension, is passed alongside the single from/to path.
     */
    boolean swipeAlongPath(long pressTime, int fromX, int fromY, int toX, int toY,
				  long moveSteps, boolean isReleaseAfterDrag, Dimension secondFinger);

    /**
     * The match is returned as a Rectangle in screen coordinates.
     */
    Rectangle identifyObject(String type, String trackOn, int usePartialMatch,
                boolean onlyCompleteElement, boolean onlyIfSelectedState,
                String typeAndIdentifier);

    boolean injectText(String text);


    boolean pressKeyTimes(AutomatorKey key, boolean meta, int repeat);

    boolean unlockDevice();

    /**
     * dryRun is handed to the implementation with the locator; the result is an array of UiObject.
     */
    UiObject[] findUiObjects(String hierarchicalLocator, boolean dryRun);

    boolean pressHardwareKey(HardwareKey key);

    void waitForIdle();

    void performPinch(boolean in, boolean impl, int xOrdY,int time_milSec, int pixelX);

    /**
     * Varargs, so an adb command is passed as separate parameters and the output comes back as one
     * String.
     */
    String runAdbCommand(String... params);

	void sendKeys(String fullScreeCode, int loadTimeout, boolean isLocal);

	void setAppBlock(BlockInstractions blockInstractions);

	void addAppBlockListener(DeviceAppBlockEventListener listener);

	void startBatteryMonitor(boolean b);

	void stopBatteryMonitor();


	String getDeviceTime();

	/**
	 * These image and wheel operations take most settings as strings and report through
	 * OperationResult rather than a boolean.
	 */
	OperationResult sendTextOperation(String image,int original_width,int original_height,int min_height,int max_height,String is_vertical);

	OperationResult swipeTextOperation(String grayScale, int exactMatch, int accuracy, int maxRetries, int displacement,String returnMap);

	OperationResult setWheelValue(String location, String containMap, String distancesMap, String offsets);

	OperationResult swipeWheelBySteps(String text, String useCenterOffset, String clickWait, String clickPause, String isRegex);

	boolean handleActionKey(KeyEvent keyEvent);

	void setQuality(int q);

	void setImageScaleRate(int flag);

	void setWindowSize(int t);

	void setScreenDeltaDelay(int t);

	void setSimpleSwipe(boolean d);

	String getDeviceProp(UiAutomatorDeviceProp property);

	void setConnection(String propName, boolean val);

	boolean getConnection(String propName);

	void addDataMonitor(DeviceMonitorInterface monito);

	void removeDataMonitor(DeviceMonitorInterface monitor);

	/**
	 * UiAutomatorScreenMonitor.addScreenListener enables screenshots before adding a listener, and
	 * its removeScreenListener disables them once the last one is gone.
	 */
	void addScreenListener(ScreenListener screenListener);

	void removeScreenListener(ScreenListener screenListener);

	boolean hasFingerprintHardware();

	Dimension getDisplaySize();

	void setLockScreenDisplay(boolean taKEsCreeenShot);

	boolean supportsLockScreen();

	void setScreenRunMode(ScreenRunMode mode);

	/**
	 * UiAutomatorScreenMonitor keeps the last restricted activity it was given, and a null
	 * notification clears it.
	 */
	String getRestrictActivity();

	String getForegroundPackage();

	Ternary getScreenLockState();

	/**
	 * In UiAutomatorScreenMonitor these values come from each screen draw and reset to null when
	 * its connection closes.
	 */
	String getCurrentApp();

	String getCurrentActivity();

	int getOrientation();

	boolean addDeviceEventListener(ForwardListener listener);

	void removeDeviceEventListener(ForwardListener listener);

	}
