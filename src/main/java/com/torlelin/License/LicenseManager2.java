package com.torlelin.License;

import com.torlelin.licenseutil.LicenseManager3;

import imagestudio.model.AppSettings;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

/**
 * The licence file that the program loaded, as the dongle licence manager reads it: whether a
 * legacy (file) licence is in use, whether it expired, its kind and its values. Everything is read
 * from the loaded licence; nothing here grants a feature.
 */
public final class LicenseManager2 {
	/** The licence code of an evaluation (trial) licence. */
	public static final int EVALUATION_CODE = 1;

	private static final LicenseManager2 instance = new LicenseManager2();

	private LicenseManager2() {
	}

	public static LicenseManager2 getInstance() {
		return instance;
	}

	/**
	 * A legacy licence is in use when the settings choose the licence file ("license.type" is
	 * "legacy") and a licence was loaded from it.
	 */
	public boolean isLegacyActive() {
		LicenseManager3 manager = manager();
		return manager != null && "legacy".equals(AppSettings.getInstance().getProperty("license.type"))
				&& manager.getLicenseProperties() != null;
	}

	public boolean isExpired() {
		LicenseManager3 manager = manager();
		return manager != null && manager.getStatus() == LicenseStatus.Expired;
	}

	/**
	 * EVALUATION_CODE for a trial licence, 0 for any other.
	 */
	public int getLicenseCode() {
		LicenseManager3 manager = manager();
		return manager != null && manager.isTrialLicense() ? EVALUATION_CODE : 0;
	}

	/**
	 * The values of the loaded licence; empty when none is loaded.
	 */
	public Properties getProperties() {
		LicenseManager3 manager = manager();
		Properties properties = manager == null ? null : manager.getLicenseProperties();
		return properties == null ? new Properties() : properties;
	}

	/** The licence manager that the program started, or null before one started. */
	private static LicenseManager3 manager() {
		try {
			return LicenseManager3.getInstance();
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
