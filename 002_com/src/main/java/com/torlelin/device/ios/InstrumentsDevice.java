/*
 * Declares the operations a controllable iOS device offers: taps, swipes and drags, text entry,
 * orientation, button presses, shaking, app launching, property and info queries, reset and close.
 */
package com.torlelin.device.ios;

import java.awt.Point;

public interface InstrumentsDevice {
	boolean isAlive();

	String getDeviceName();

	void close();

	void tap(int x, int y);

	void type(String text);

	void swipe(int startPointX, int startPointY, int endPointX, int endPointY, long timeInMilliSeconds);

	void setLandscape(boolean landscape);

	String getProperty(String propertyName);

	void reset();

	void drag(boolean press, Point startPoint, Point endPoint, long intervalMS);

	void shake();

	String getDeviceInfo(boolean forceRefresh, boolean shouldPack);

	boolean pressButton(int buttonID);

	void launchApp(String appName, int maxWaitTime, int offset, int onlyIfIsNotOpen, int reinstall, String arguments,
			String bundleID, boolean appPath);
}
