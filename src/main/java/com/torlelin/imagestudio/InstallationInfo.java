package com.torlelin.imagestudio;

import com.torlelin.licenseutil.LicenseInfo;

import imagestudio.model.AppSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Tells whether this run is the first one of the installed version: the version recorded in the
 * data folder ("installation.version") differs from the running one, or none was recorded. The
 * answer is fixed for the whole run, and the running version is recorded.
 */
public final class InstallationInfo {
	private static final Logger log = Logger.getLogger(InstallationInfo.class);
	private static final String VERSION_FILE = "installation.version";
	private static Boolean newInstallation = null;

	private InstallationInfo() {
	}

	public static synchronized boolean isNewInstallation() {
		if (newInstallation == null) {
			File marker = new File(AppSettings.getDataDirectory(), VERSION_FILE);
			String version = LicenseInfo.getInstance().getProductVersion();
			String recorded = null;
			try {
				if (marker.exists()) {
					recorded = FileUtils.readFileToString(marker, StandardCharsets.UTF_8).trim();
				}
			} catch (IOException e) {
				log.warn("Cannot read " + marker, e);
			}
			newInstallation = !version.equals(recorded);
			if (newInstallation) {
				try {
					FileUtils.writeStringToFile(marker, version, StandardCharsets.UTF_8);
				} catch (IOException e) {
					log.warn("Cannot write " + marker, e);
				}
			}
		}
		return newInstallation;
	}
}
