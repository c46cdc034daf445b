package com.torlelin.device;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;

/**
 * The folders in the application's configuration folder where device work is kept: a work folder
 * for signing, the original (unsigned) ipa files, the provisioning profiles (one folder per
 * profile) and the application bundles prepared for simulators. Each is created when first asked
 * for, like the "original-apks" folder of Android applications.
 */
public class DeviceDirectories {

	public static File getWorkDir() {
		return dir("work");
	}

	public static File getOriginalIpaDir() {
		return dir("original-ipas");
	}

	public static File getProfilesDirectory() {
		return dir("profiles");
	}

	public static File getSimulatorAppsDir() {
		return dir("simulator-apps");
	}

	private static File dir(String name) {
		File dir = new File(AppConfiguration.getConfigurationFile(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
