package com.torlelin;

import com.torlelin.licenseutil.LicenseUi;

/**
 * Told of the steps of the start (Headless.startup), so that they can be shown or logged.
 */
public interface StartupListener {

	/** The checks are done and the launch begins. */
	void beforeLaunch();

	/** The step that runs now. */
	void setStatus(String status);

	/** The licence check failed; the licence window is shown next. */
	void onLicenseInvalid(LicenseUi licenseUi);

	/** The program runs as the mobile add-on of UFT. */
	void onUftAddon();
}
