/*
 * Reads and writes single key/value pairs in an encrypted properties file, licenseInfo.dat, under
 * the application configuration location. Every read reloads the whole file; every write loads it,
 * sets one key and rewrites it. drop replaces the singleton so a fresh instance recomputes the
 * file location.
 */
package com.torlelin.licenseutil;

import com.torlelin.License.EncryptedProperties;
import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

public class LicenseStore {
	private   File licenseDir = AppConfiguration.getConfigurationFile();
	private   File licenseFile = new File(licenseDir + File.separator
			+ "licenseInfo.dat");
	private   String password = "password";
	private   static LicenseStore instance = new LicenseStore();
	
	public static LicenseStore getInstance() {
		return instance;
	}
	
	public static void drop() {
		instance = new LicenseStore();
	}

	private LicenseStore() {
		
	}

	public  String readProperty(String key) {
		// A missing file, or any failure while loading, returns null and never throws.
		if (!licenseFile.exists())
			return null;
		try {
			Properties props = new EncryptedProperties(password);
			FileReader reader = new FileReader(licenseFile);
			try {
				props.load(reader);
			} finally {
				reader.close();
			}

			return (String) props.getProperty(key);
		} catch (Exception e) {
			System.out.println("License: failed reading property " + key
					+ ". Using defaults.");
		}
		return null;
	}
	
	public  void writeProperty(String key, String value) {
		try {
			EncryptedProperties props = new EncryptedProperties(password);
			if (licenseFile.exists()) {
				FileReader reader = new FileReader(licenseFile);
				try {
					props.load(reader);
				} finally {
					reader.close();
				}
			}
			props.setProperty(key, value);

			FileWriter writer = null;
			try {
				writer = new FileWriter(licenseFile);
				props.store(writer, null);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		} catch (Exception e) {
			// Write failures, IOException included, reach the caller unwrapped even though the
			// method declares no checked exceptions.
			throw sneakyThrow(e);
		}
	}

	// Rethrows the original exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
