package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.padlocksoftware.license.LicenseStatus;

/**
 * A licence that a server provides (the cloud licence). The {@link License} members that the
 * manager calls are answered from the provider's own members.
 */
public interface LicenseProvider extends License {

	boolean isValid();

	/**
	 * The time of expiry in milliseconds since the epoch; -1 when the licence has no end date.
	 */
	long getExpiryTime();

	String getSerialNumber();

	boolean isTrialLicense();

	int getMaxUsers();

	void setLicenseFile(File file);

	int getDevelopmentNumber();

	String getWarningMessage();

	String getErrorMessage();

	/**
	 * Called for each licence status that the server sends.
	 */
	void onLicenseInfo(CloudServerLicenseInfo info);

	@Override
	default boolean hasLicense() {
		return isValid();
	}

	@Override
	default boolean isLicensed() {
		return getStatus() == LicenseStatus.Valid;
	}

	/**
	 * A provided licence runs in full or not at all.
	 */
	@Override
	default boolean isRestricted() {
		return false;
	}

	@Override
	default boolean isTemporary() {
		Properties properties = getProperties();
		return properties != null && "temporary".equals(properties.getProperty("licenseType"));
	}

	@Override
	default int getCapacity() {
		return getMaxUsers();
	}

	/**
	 * A provided licence names no features of its own.
	 */
	@Override
	default String getFeatureString() {
		return null;
	}

	@Override
	default long getTimeToGo() {
		long expiryTime = getExpiryTime();
		return expiryTime < 0 ? -1 : expiryTime - System.currentTimeMillis();
	}

	/**
	 * The licence's properties one a line while it is valid, else the error message.
	 */
	@Override
	default String getLicenseInfo() {
		Properties properties = getProperties();
		if (!isValid() || properties == null) {
			return getErrorMessage();
		}
		StringBuilder info = new StringBuilder();
		for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(properties).entrySet()) {
			info.append(entry.getKey()).append(": ").append(entry.getValue()).append(LicenseManager4.LINE_SEPARATOR);
		}
		return info.toString();
	}

	@Override
	default void updateCloudLicense(CloudServerLicenseInfo info) {
		onLicenseInfo(info);
	}
}
