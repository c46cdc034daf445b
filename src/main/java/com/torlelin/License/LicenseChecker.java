package com.torlelin.License;

import com.torlelin.device.DeviceType;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.licenseutil.LicenseManager3;

import imagestudio.LicenseFeature;

/**
 * Tells whether the loaded licence lets a device be used. Nothing here grants anything: without
 * a started licence manager and a valid licence that holds the device's feature the answer is
 * "not licensed".
 */
public final class LicenseChecker {
	public static final String LICENSED = "licensed";

	private LicenseChecker() {
	}

	/**
	 * Returns {@link #LICENSED}, or the reason the device may not be used. A cloud device also
	 * needs a cloud licence.
	 */
	public static String check(DeviceType deviceType, boolean cloudDevice, String deviceId) {
		LicenseManager3 manager;
		try {
			manager = LicenseManager3.getInstance();
		} catch (IllegalStateException e) {
			return "not licensed: " + e.getMessage();
		}
		if (!manager.isLicensed()) {
			return "not licensed: no valid license to use the " + deviceType + " device " + deviceId;
		}
		if (cloudDevice && !manager.isCloudLicense()) {
			return "not licensed: the license does not cover cloud devices";
		}
		LicenseFeature feature = getFeature(deviceType);
		if (feature != null && !LicenseManager2.getInstance().getFeatures().contains(feature)) {
			return "not licensed: the license does not include " + feature + " devices";
		}
		return LICENSED;
	}

	private static LicenseFeature getFeature(DeviceType deviceType) {
		switch (deviceType) {
		case ANDROID:
			return LicenseFeature.ANDROID;
		case IOS:
		case IOS_APP:
			return LicenseFeature.IOS;
		case BB:
			return LicenseFeature.BLACKBERRY;
		case WP8:
			return LicenseFeature.WINDOWS_PHONE;
		default:
			return null;
		}
	}
}
