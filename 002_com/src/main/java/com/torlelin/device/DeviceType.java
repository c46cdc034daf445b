/*
 * Enumerates the device platform kinds, with UNKNOWN among them.
 */
package com.torlelin.device;

public enum DeviceType {
	ANDROID, IOS, IOS_APP, BB, VNC, WP8, WINDOWS, UNKNOWN
}
