package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

/**
 * One source of a licence (a Sentinel key, a licence file, the cloud server or the application
 * manager). {@link LicenseManager} picks one of them as the active licence and asks it what it
 * allows.
 */
public interface License {

	/**
	 * Reads the licence from its source; the other members answer from what was read.
	 */
	void init();

	void close();

	LicenseStatus getStatus();

	/**
	 * The licence's own properties; may be null while nothing is loaded.
	 */
	Properties getProperties();

	/**
	 * Whether the source holds a licence at all, valid or not.
	 */
	boolean hasLicense();

	boolean isLicensed();

	boolean isExpired();

	boolean isRestricted();

	boolean isTemporary();

	/**
	 * How many devices or users the licence allows at once.
	 */
	int getCapacity();

	/**
	 * The licensed features, separated by ";"; null or empty when there are none.
	 */
	String getFeatureString();

	/**
	 * Milliseconds until the licence expires; negative when it has no end date or none is known.
	 */
	long getTimeToGo();

	/**
	 * A text describing the licence for the licence window.
	 */
	String getLicenseInfo();

	/**
	 * A licence status that the cloud server sent.
	 */
	void updateCloudLicense(CloudServerLicenseInfo info);
}
