package com.torlelin.cloudagent.api;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

/**
 * The XCTest automation service of a device host agent for iOS devices;
 * AgentManagementClientFactory.createIosAutomationService gives a client. Devices are named by
 * serial number (udid); dumpOptions is the JSON form of a DumpOptions.
 */
public interface IosAutomationService {

	String getVersion(String serialNumber);

	void click(String serialNumber, int x, int y, boolean longTap);

	void repeatedClick(String serialNumber, int x, int y, boolean longTap, int times, int millisBetween, int millisDuration);

	void type(String serialNumber, String text);

	void clearText(String serialNumber, Point target);

	String getKeyboardState(String serialNumber);

	void closeKeyboard(String serialNumber);

	void toggleKeyboardConnection(String serialNumber);

	void clearSafariCache(String serialNumber);

	String dump(String serialNumber, String dumpOptions);

	void sendSwipe(String serialNumber, int startX, int startY, int endX, int endY, long durationMillis, boolean inertia,
			int perpendicularSwipe);

	void longClick(String serialNumber, int x, int y, long durationMillis);

	void changeOrientation(String serialNumber, boolean landscape);

	String getOrientation(String serialNumber, boolean landscape);

	void pinch(String serialNumber, Point first1, Point second1, Point first2, Point second2, long duration);

	void select(String serialNumber, String bundleId, int coordType, int rgbValue, int deviation, int resolution,
			String foregroundColor, String backgroundColor, boolean hasNativeScroll, boolean longPress, String dumpOptions);

	void select(String serialNumber, String bundleId, int coordType, int rgbValue, int deviation, int resolution,
			String foregroundColor, String backgroundColor, boolean hasNativeScroll, boolean longPress);

	void movePickerWheelBy(String serialNumber, String wheelSpec, int coordType, int rgbValue, int deviation, int resolution,
			String direction, int value, String wheelValue, String dumpOptions);

	void movePickerWheelBy(String serialNumber, String wheelSpec, int coordType, int rgbValue, int deviation, int resolution,
			String direction, int value, String wheelValue);

	String[] getPickerValues(String serialNumber, String locValue, int coordType, int accuracyOrRGBPattern, int deviation,
			int resolution, int maxElements, String dumpOptions);

	String[] getPickerValues(String serialNumber, String locValue, int coordType, int accuracyOrRGBPattern, int deviation,
			int resolution, int maxElements);

	void setImageQuality(String serialNumber, int quality);

	String getDeviceTime(String serialNumber);

	void handleAllAlerts(String serialNumber, Map<String, Object> dict);

	boolean didHandleAllAlerts(String serialNumber, Map<String, Object> dict, String dumpOptions);

	boolean didHandleAllAlerts(String serialNumber, Map<String, Object> dict);

	void setAlertsHandlingRules(String serialNumber, Map<String, Object> rules);

	void activateVoiceAssistance(String serialNumber, String path);

	void setImageRate(String serialNumber, int rate);

	void clickVolume(String serialNumber, boolean increaseVolume);

	void clickPower(String serialNumber);

	Dimension getScreenSize(String serialNumber);

	void launch(String serialNumber, String bundle, long timeoutMillis, Map<String, Object> dict, boolean relaunch,
			boolean shouldRetry);

	void killApp(String serialNumber, String bundleId);

	String getFrontMostAppDisplayName(String serialNumber);

	void setImageScaleFactor(String serialNumber, int value);

	void performGesture(String serialNumber, String gestureName, int value);

	void home(String serialNumber);

	void doubleHome(String serialNumber);

	String getLocalWiFiAddress(String serialNumber);

	String unlock(String serialNumber, Map<String, Object> options);

	String getDeviceLockStatus(String serialNumber);

	String getLocation(String serialNumber);

	boolean isGetLocationSupported(String serialNumber);

	void enableGetLocation(String serialNumber);
}
