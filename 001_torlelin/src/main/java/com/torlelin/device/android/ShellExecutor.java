package com.torlelin.device.android;

import com.torlelin.utils.ProgressReporter;

public interface ShellExecutor
{
	/**
	 * Only this variant also takes a ProgressReporter with the timeout.
	 */
	String execute(long timeowt, ProgressReporter licenseHandler, String... cmd);

	String executeWithTimeout(long timeout, String... cmd);

	String executeAdb(String... cmd);
}
