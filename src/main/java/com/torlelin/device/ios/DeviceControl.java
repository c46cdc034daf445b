/*
 * Defines how an iOS device is controlled: identity and status, touches, typing, swipes and
 * gestures, hardware buttons, screenshots, text recognition, and queries for the active app and
 * view. Most methods are abstract. The default methods compute a screen scale factor from the
 * cached model name and forward setTouchAt to setTouch. Multi-touch, wheel moves and device time
 * fail with an InternalException unless an implementation overrides them.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.device.dump.DumpOptions;

import java.awt.Point;
import java.util.List;

public interface DeviceControl {

	/**
	 * Finds the device by its serial number through DeviceManager, then reads its info from
	 * DeviceInfoCache. The cast means the device must be an AbstractDevice, or a
	 * ClassCastException is thrown.
	 */
	default double getScaleFactor() {
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber(getDeviceSerialNumber());
		DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getDeviceInfo((AbstractDevice) device);
		String deviceModel = deviceInfo.getModel();
		deviceInfo.getiosDeviceType();
		// A null model falls through to a factor of 1.
		if (deviceModel != null) {
			// The model is lowercased before it is compared. For example, "iPhone 6S" becomes
			// "iphone 6s" and gives 0.5, and "iPhone7,2" matches by prefix. "iPhone 6 Plus"
			// matches neither an equality nor a prefix, so it gives 1.
			if (deviceModel.toLowerCase().equals("iphone 6") || deviceModel.toLowerCase().equals("iphone 6s")
					|| deviceModel.toLowerCase().startsWith("iphone7,2") || deviceModel.toLowerCase().startsWith("iphone8,1") || (deviceModel.toLowerCase().equals("ipad pro"))) {
				return 0.5;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

    String getDeviceSerialNumber();
	
	boolean isAlive();
	
	String getDeviceStatus();
	
	void close();
	
	void setTouch(int x, int y, boolean state);

	/**
	 * Unless this method is overridden, only x, y and state reach setTouch; the remaining
	 * arguments are not passed on.
	 */
	default void setTouchAt(int x, int y , boolean state, int x1, int x2, int durationInMilliSec ) {
		setTouch(x, y, state);
	}

	void type(String data);
	
	void swipe(int startX, int startY, int endX, int endY, long length, boolean atSpeed, int duration);

	void pressAndHold(int x, int y, long duration);
	
	void setKeyboardShown(boolean keyboardShown);
	
	String getDeviceState(boolean includeSystemList);
	
	String findElement(String parameters);
	
	void pressHome();
	
	void pressPower();

	void dragGesture(boolean swipe, Point start, Point end, long duration, boolean atSpeed);

	void twoFingerGesture(Point start, Point middle, Point middle2, Point end, long duration);

	void shake();
	
	String takeScreenshot(DumpOptions dumpRequest);

	boolean isPressed(int x);

	void sendKeys(String button, int x, int y, int width, int height, String text,
			String type, boolean resetPlaceholder, boolean isVisible);

	String[] recognizeText(String imageType, int x, int y, int width, int height, int imageIndex);

	String getActiveApp();

	boolean isScreenLocked();

	String getCurrentView();

	/**
	 * Callers get an OPERATION_FAILURE InternalException unless the implementation overrides this
	 * method; the same holds for moveWheel and getDeviceTime below.
	 */
	default void performMultiTouch(List<TouchEvent> instractions) {
		throw new InternalException(null, "Perform gesture not implemented.", InternalException.OPERATION_FAILURE);
	}

	default void moveWheel(String containerIdentifier, int index, int containerX, int containerY, int containerWidth, String direction, int length, String visibility) {
		throw new InternalException(null, "Moving wheel is not implemented.", InternalException.OPERATION_FAILURE);
	}

	default String getDeviceTime() {
		throw new InternalException(null, "getDeviceTime not implemented.", InternalException.OPERATION_FAILURE);
	}
}
