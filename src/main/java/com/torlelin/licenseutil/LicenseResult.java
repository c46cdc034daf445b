package com.torlelin.licenseutil;

/**
 * What the program does after loading its licence: go on, show the licence window, or end.
 */
public enum LicenseResult {
	OK,
	SHOW_DIALOG,
	EXIT
}
