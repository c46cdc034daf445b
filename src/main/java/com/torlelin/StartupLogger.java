package com.torlelin;

import com.torlelin.licenseutil.LicenseUi;

import org.apache.log4j.Logger;

/**
 * The StartupListener of the headless start: it writes each step to the log. The logger handed in
 * may still be null (Headless sets its logger later in the start); its own is used then.
 */
public class StartupLogger implements StartupListener {
	private final Logger log;

	public StartupLogger(Logger log) {
		this.log = log != null ? log : Logger.getLogger(StartupLogger.class);
	}

	@Override
	public void beforeLaunch() {
		log.info("Launching");
	}

	@Override
	public void setStatus(String status) {
		log.info(status);
	}

	@Override
	public void onLicenseInvalid(LicenseUi licenseUi) {
		log.error("License is not valid");
	}

	@Override
	public void onUftAddon() {
		log.info("Running as the mobile add-on for UFT");
	}
}
