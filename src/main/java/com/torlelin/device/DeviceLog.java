package com.torlelin.device;

import org.apache.log4j.Logger;

/**
 * The log that device code writes its warnings and failures to.
 */
public final class DeviceLog {

	public static final Logger _log = Logger.getLogger("com.torlelin.device.DeviceLog");

	private DeviceLog() {
	}
}
