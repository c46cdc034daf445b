package com.torlelin.licenseutil;

import imagestudio.LicenseFeature;

/**
 * The kinds of device a licence can allow, each with the licence feature that allows it.
 */
public enum DeviceType {
	ANDROID(LicenseFeature.ANDROID),
	IPHONE(LicenseFeature.IOS),
	WINDOWS_PHONE(LicenseFeature.WINDOWS_PHONE);

	private final LicenseFeature feature;

	DeviceType(LicenseFeature feature) {
		this.feature = feature;
	}

	public LicenseFeature getFeature() {
		return feature;
	}
}
