package com.torlelin.licenseutil;

import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about the running product that go with its licence, such as its version.
 */
public class LicenseInfo {

	private static final LicenseInfo INSTANCE = new LicenseInfo();

	public static LicenseInfo getInstance() {
		return INSTANCE;
	}

	/**
	 * The version written in the manifest of the product jar; run from classes, the one that the
	 * build wrote in version.properties; "unknown" when neither is there.
	 */
	public String getProductVersion() {
		String version = LicenseInfo.class.getPackage().getImplementationVersion();
		if (version == null) {
			try (InputStream in = LicenseInfo.class.getResourceAsStream("version.properties")) {
				Properties properties = new Properties();
				if (in != null) {
					properties.load(in);
				}
				version = properties.getProperty("version");
			} catch (Exception e) {
				// no version
			}
		}
		return version == null ? "unknown" : version;
	}
}
