/*
 * Runnable wrapper that calls refreshLicense on the given CloudLicenseChecker.
 */
package com.torlelin.image.agent.cloud2;

public final class LicenseCheckTask implements Runnable {

	private CloudLicenseChecker checker;

	public LicenseCheckTask(CloudLicenseChecker checker) {
		this.checker = checker;
	}

	@Override
	public final void run() {
		checker.refreshLicense();
	}
}
