package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.io.File;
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

	public abstract boolean isCloudLicense();

	public abstract boolean isTemporary();

	public abstract boolean isExecutionMachine();

	public abstract Product getProduct();

	public abstract net.padlocksoftware.license.LicenseStatus getStatus();

	public abstract int getCapacity();

	public abstract String[] getFeatures();

	public abstract long getTimeToGo();

	public abstract String getLicenseInfo();

	public abstract String getSentinelId();

	public abstract void loadLicenseFile(File f);

	public abstract void loadSentinelInfo(SentinelInfo info);

	public abstract LicenseResult loadCurrentLicense(boolean isExit);

	public abstract LicenseResult loadLicense(String licenseType, boolean isExit);

	public abstract void displayLicenseInfo(boolean launchSuccess);

	public abstract boolean canProceed();

	public abstract boolean isShowDialog();

	public abstract void updateCloudLicense(CloudServerLicenseInfo lic);

	public abstract void close();

	/**
	 * The client access that the cloud server reports is a licence status of the cloud licence.
	 */
	public void updateClientAccess(CloudServerLicenseInfo access) {
		updateCloudLicense(access);
	}

	/**
	 * Frees the licence place of a client that ended.
	 */
	public void releaseClient(String clientId) {
		LicenseManager2.getInstance().releaseClient(clientId);
	}

	public String getVersion() {
		return LicenseInfo.getInstance().getProductVersion();
	}

	/**
	 * Only an expired licence counts; an invalid one is not reported as expired.
	 */
	public boolean isExpired() {
		return getStatus() == net.padlocksoftware.license.LicenseStatus.Expired;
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
