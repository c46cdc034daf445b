package com.torlelin.device.android;

import com.torlelin.utils.LicenseHandler;

public interface ShellExecutor
{
	/**
	 * Only this variant also takes a LicenseHandler with the timeout.
	 */
	String execute(long timeowt, LicenseHandler licenseHandler, String... cmd);

	String executeWithTimeout(long timeout, String... cmd);

	String executeAdb(String... cmd);
}
