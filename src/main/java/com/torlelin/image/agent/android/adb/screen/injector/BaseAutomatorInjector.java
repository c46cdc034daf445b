/*
 * Shared base for injectors that keeps a ScreenSleepController tied to the device's name and
 * serial, registering itself as that controller's run-mode listener. A subclass must set
 * deviceInfo before startScreenMonitor. wakeScreen works only between start and stop.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ScreenRunModeListener;
import com.torlelin.device.ScreenSleepController;
import com.torlelin.device.Orientation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Funcs;

import org.apache.log4j.Logger;

public abstract class BaseAutomatorInjector implements ScreenRunModeListener {
	private static final Logger _log = Logger.getLogger(BaseAutomatorInjector.class);

	protected ScreenSleepController screenSleepController;
	protected DeviceInfoImpl deviceInfo;

	protected void startScreenMonitor() {
		// Stores whatever start returns, so the field holds the running controller.
		screenSleepController = new ScreenSleepController(deviceInfo.getName(), deviceInfo.getSerialNumber()).start(this);
	}

	public void stopScreenMonitor() {
		if (screenSleepController != null) {
			screenSleepController.stop();
			// Clearing the field makes a second stop a no-op and makes wakeScreen throw
			// afterwards.
			screenSleepController = null;
		}
	}

	public void wakeScreen() {
		if (screenSleepController != null) {
			screenSleepController.wakeScreen();
		} else {
			throw new InternalException(null, "The connection to device's screen monitor was lost", "OPERATION_FAILURE");
		}
	}

	protected static Orientation toOrientation(int code) {
		// Maps -1 to null, 0 and 2 to PORTRAIT, and 1 and 3 to LANDSCAPE. For example, 3 gives
		// LANDSCAPE, while 4 is logged and thrown as INTERNAL_ERROR.
		switch (code) {
		case -1:
			return null;
		case 0:
		case 2:
			return Orientation.PORTRAIT;
		case 1:
		case 3:
			return Orientation.LANDSCAPE;
		default:
			String msg = "Unhandled orientation number " + code + ". It is expected to be an integer number in range [0,3]";
			_log.error(msg);
			throw new InternalException(null, msg, "INTERNAL_ERROR");
		}
	}

	public static boolean isTrue(String s) {
		return Funcs.parseBoolean(s, false);
	}

}
