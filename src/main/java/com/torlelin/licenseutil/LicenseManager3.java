package com.torlelin.licenseutil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the licence managers. The one that the program started is registered with
 * {@link LicenseManager4}; the licence itself (kind, limits, features) comes from the subclass.
 */
public abstract class LicenseManager3 {
	private final AtomicLong operationCount = new AtomicLong();

	public static LicenseManager3 getInstance() {
		return LicenseManager4.getInstance();
	}

	public abstract Properties getLicenseProperties();

	public abstract boolean isTrialLicense();

	public abstract boolean isRestricted();

	public abstract boolean isLicensed();

	public String getVersion() {
		return LicenseInfo.getInstance().getProductVersion();
	}

	public boolean isEvaluation() {
		return "evaluation".equals(getLicenseProperties().getProperty("licenseType"));
	}

	/**
	 * The object spy is for licensed, unrestricted use only.
	 */
	public boolean isObjectSpyDisabled() {
		return !isLicensed() || isRestricted();
	}

	/**
	 * Counts one operation and returns how many have been counted, so evaluation use can be limited.
	 */
	public long getOperationCount() {
		return operationCount.incrementAndGet();
	}
}
