package com.torlelin.licenseutil;

import com.torlelin.utils.Dialogs;

import org.apache.log4j.Logger;

/**
 * The licence window of the start, shown when the licence check fails. It tells the user that no
 * valid licence was found; it can neither grant nor enter one, so once shown the program ends and
 * none of its jobs start.
 */
public class LicenseUi {
	private static final Logger log = Logger.getLogger(LicenseUi.class);

	private static final LicenseUi INSTANCE = new LicenseUi();

	private volatile boolean visible = false;

	public static LicenseUi getInstance() {
		return INSTANCE;
	}

	/**
	 * The version of the product the licence is for.
	 */
	public String getVersion() {
		return LicenseInfo.getInstance().getProductVersion();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Showing the window reports the failed check (a dialog, or the log without a screen) and ends
	 * the program with exit code 1.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			return;
		}
		String message = "No valid license was found for version " + getVersion() + ".\nThe application will exit.";
		log.error(message);
		Dialogs.showError(message, "License");
		System.exit(1);
	}
}
