package com.torlelin.licenseutil;

/**
 * The outcome of validating the licence at start. Anything but OK keeps the licensed features
 * closed and shows the licence window.
 */
public enum LicenseStatus {
	OK,
	INVALID,
	EXPIRED
}
