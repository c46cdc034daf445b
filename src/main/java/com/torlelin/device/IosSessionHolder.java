/*
 * Keeps one static WebDumpVisitor for the whole process; setting it replaces the value every
 * caller sees.
 */
package com.torlelin.device;

public class IosSessionHolder {

	private static WebDumpVisitor currentDevice = null;

	public static WebDumpVisitor getCurrentDevice() {
		return currentDevice;
	}

	public static void setCurrentDevice(WebDumpVisitor currentDevice) {
		IosSessionHolder.currentDevice = currentDevice;
	}

}
