package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

/**
 * The licence when the program runs under an application manager, which holds the licence for
 * it. No application manager hands a licence to this program, so it holds none and the check
 * refuses.
 */
public class ApplicationManagerLicense implements License {

	@Override
	public void init() {
	}

	@Override
	public void close() {
	}

	@Override
	public LicenseStatus getStatus() {
		return LicenseStatus.Invalid;
	}

	@Override
	public Properties getProperties() {
		return null;
	}

	@Override
	public boolean hasLicense() {
		return false;
	}

	@Override
	public boolean isLicensed() {
		return false;
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public boolean isRestricted() {
		return false;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public int getCapacity() {
		return 0;
	}

	@Override
	public String getFeatureString() {
		return null;
	}

	@Override
	public long getTimeToGo() {
		return -1;
	}

	@Override
	public String getLicenseInfo() {
		return "No license was handed in by the application manager.";
	}

	@Override
	public void updateCloudLicense(CloudServerLicenseInfo info) {
	}
}
