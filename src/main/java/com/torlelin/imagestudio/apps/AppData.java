package com.torlelin.imagestudio.apps;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import com.torlelin.device.AppInfo2;
import com.torlelin.device.DeviceType;

/**
 * An application kept in the application repository: its file and the properties file written
 * beside it when it was imported or instrumented ("file.name", "packageName" or
 * "bundleIdentifier", "labelName" or "appName", ...).
 */
public class AppData {
	/** Set for an application that a cloud server holds; the repository's own applications are local. */
	public boolean cloudApp;

	private final File file;
	private final File propertiesFile;
	private final Properties properties;

	public AppData(File file, File propertiesFile, Properties properties) {
		this.file = file;
		this.propertiesFile = propertiesFile;
		this.properties = properties;
	}

	public File getFile() {
		return file;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	/** The platform that the "type" property names ("android", "ios", "BB", ...); UNKNOWN if none. */
	public DeviceType getType() {
		String type = properties.getProperty("type");
		if (type == null) {
			return DeviceType.UNKNOWN;
		}
		try {
			return DeviceType.valueOf(type.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return DeviceType.UNKNOWN;
		}
	}

	public DeviceType getDeviceType() {
		return getType();
	}

	/** The Android package, or the iOS bundle identifier. */
	public String getPackageName() {
		return properties.getProperty("packageName", properties.getProperty("bundleIdentifier"));
	}

	public String getBundleIdentifier() {
		return properties.getProperty("bundleIdentifier");
	}

	public String getMainActivity() {
		return properties.getProperty("mainActivity");
	}

	public String getName() {
		return properties.getProperty("appName", properties.getProperty("labelName"));
	}

	public String getDisplayName() {
		return properties.getProperty("labelName", properties.getProperty("appName"));
	}

	/** The instrumentation version ("version"); 1 when the properties do not say. */
	public int getVersion() {
		return Integer.parseInt(properties.getProperty("version", "1").trim());
	}

	public String getAppVersion() {
		return properties.getProperty("applicationVersion");
	}

	public String getVersionName() {
		return properties.getProperty("versionName");
	}

	public void setVersionName(String versionName) {
		properties.setProperty("versionName", versionName);
	}

	/**
	 * The application file that is installed (instrumented) on the devices: the one its properties
	 * name in "file.name", in the application directory.
	 */
	public File getInstrumentationFile() {
		return new File(file.getParentFile(), properties.getProperty("file.name", file.getName()));
	}

	/** The name of the file as it was imported ("file.name"), kept in the original applications directory. */
	public String getOriginalName() {
		return properties.getProperty("file.name");
	}

	/** The same application as the device code reads it (AppInfo2), from its properties file. */
	public AppInfo2 toAppInfo() {
		AppInfo2 info = new AppInfo2();
		info.propertiesFile = propertiesFile;
		try {
			info.loadProperties();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		info.file = file;
		return info;
	}

	/** The store product id ("productId") of a Windows Phone application; null for the others. */
	public String getProductId() {
		return properties.getProperty("productId");
	}

	/** The package (Android) or bundle identifier (iOS) that the application is launched by. */
	public String getLaunchPackage() {
		return getPackageName();
	}

	/** An application whose file is gone can no longer be installed. */
	public boolean isInvalid() {
		return file == null || !file.exists();
	}

	public boolean isBlacklisted() {
		return BlacklistChecker.isBlacklisted(getPackageName());
	}

	/**
	 * True when the name is the application's package, bundle identifier, label, file name or file
	 * path.
	 */
	boolean isNamed(String name) {
		return name.equals(properties.getProperty("packageName")) || name.equals(properties.getProperty("bundleIdentifier"))
				|| name.equals(properties.getProperty("labelName")) || name.equals(properties.getProperty("appName"))
				|| name.equals(file.getName()) || name.equals(file.getAbsolutePath());
	}
}
