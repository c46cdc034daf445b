// Stand-in for net.padlocksoftware.license.License (Padlock licence library, not served by Maven
// Central): the properties of a licence file and the signature that it carries.
package net.padlocksoftware.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class License {
	private static final String SIGNATURE_KEY = "signature";

	private final Properties properties = new Properties();
	private String signature;

	/**
	 * Reads a licence file written as properties; its "signature" entry is kept apart from the
	 * licence's own properties.
	 */
	public static License read(File file) throws IOException {
		License license = new License();
		try (InputStream in = new FileInputStream(file)) {
			license.properties.load(in);
		}
		license.signature = (String) license.properties.remove(SIGNATURE_KEY);
		return license;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A copy, so callers may add to it.
	 */
	public Properties getLicenseProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	public String getLicenseSignatureString() {
		return signature;
	}
}
