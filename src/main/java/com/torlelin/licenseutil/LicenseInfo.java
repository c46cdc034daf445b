package com.torlelin.licenseutil;

/**
 * Facts about the running product that go with its licence, such as its version.
 */
public class LicenseInfo {

	private static final LicenseInfo INSTANCE = new LicenseInfo();

	public static LicenseInfo getInstance() {
		return INSTANCE;
	}

	/**
	 * The version written in the manifest of the product jar, or "unknown" when run from classes.
	 */
	public String getProductVersion() {
		String version = LicenseInfo.class.getPackage().getImplementationVersion();
		return version == null ? "unknown" : version;
	}
}
