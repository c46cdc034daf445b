/*
 * Static helpers for application configuration. Properties live in app.properties under configDir
 * and are seeded once from a template in the working directory. getAppDataDir picks a
 * per-application data folder based on the name and the environment. Each get and set reloads the
 * file from disk; setProperty writes the whole set back.
 */
package com.torlelin.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public abstract class AppConfig {

	private static Logger _log = Logger.getLogger(AppConfig.class);

	public static AppConfig instance;

	public static String appName = "";

	/**
	 * Computed once at class initialisation, while appName is still "", so the folder is
	 * ".configuration" relative to the working directory. Changing appName later does not move it.
	 */
	public static File configDir = new File(appName + ".configuration");

	public static File getConfigDir() {
		return configDir;
	}

	public static File getUserDir() {
		return new File(System.getProperty("user.dir"));
	}

	public static AppConfig getInstance() {
		return instance;
	}

	public static void setInstance(AppConfig instance) {
		AppConfig.instance = instance;
	}

    /**
     * A null value removes the key. A write failure is only logged, so the change is lost without
     * the caller being told.
     */
    public final void setProperty(String key, String value) {
		File propertiesFile = new File(configDir, "app.properties");
		Properties props = loadProperties();
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		try (FileWriter out = new FileWriter(propertiesFile)) {
			props.store(out, null);
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		}

	}

    /**
     * If app.properties is missing, the template is copied into place. If there is no template, or
     * the copy fails, an empty Properties is returned and nothing is written. A read error on an
     * existing file throws a RuntimeException.
     */
    public static Properties loadProperties() {
		File prop = new File(configDir, "app.properties");
        if (!prop.exists()) {
			File template = new File(getUserDir(), "app.template.properties");
            if (!template.exists()) {
				return new Properties();
			}
			try {
				FileUtils.copyFile(template, prop);
            } catch (IOException e) {
				_log.error("Fail to copy template file", e);
				return new Properties();
			}
		}
		Properties p = new Properties();
		try (FileReader in = new FileReader(prop)) {
			p.load(in);
        } catch (IOException e) {
			throw new RuntimeException("Could not read application properties from " + prop, e);
		}
		return p;
	}

    public String getProperty(String key) {
		return loadProperties().getProperty(key);

	}

	/**
	 * Checked in order: a name containing "cloud" uses PROGRAMDATA, or the user directory when
	 * that is unset. Otherwise an existing APPDATA is used, then the home directory on macOS, then
	 * the temp directory. Example: appName "MyCloud" with no PROGRAMDATA gives <user.dir>/mycloud.
	 * A failed mkdirs is logged and the folder is still returned.
	 */
	public static File getAppDataDir() {
		File targetDir;
		if (appName.toLowerCase().contains("cloud")) {
			String progData = System.getenv("PROGRAMDATA");
            if (progData == null || progData.isEmpty()) {
				targetDir = new File(getUserDir(), appName.toLowerCase());
			} else {
				targetDir = new File(progData, appName.toLowerCase());
			}
        } else if (System.getenv("APPDATA") != null && new File(System.getenv("APPDATA")).exists()) {
			targetDir = new File(System.getenv("APPDATA"), appName.toLowerCase());
        } else if (SystemUtils.IS_OS_MAC_OSX) {
			targetDir = new File(System.getProperty("user.home"), appName.toLowerCase());
        } else {
			targetDir = new File(System.getProperty("java.io.tmpdir"), appName.toLowerCase());
		}
        if (!targetDir.exists() && !targetDir.mkdirs()) {
			_log.error("Could not create folder: " + targetDir);
		}
		return targetDir;
	}
}
