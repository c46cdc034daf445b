package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.ServiceStatus;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.WindowsServiceUtil;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

/**
 * Holds the licence manager that the program started. A manager registers itself when it is
 * created; until then there is no licence and {@link #getInstance()} refuses.
 */
public final class LicenseManager4 {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static volatile LicenseManager3 instance;

	private LicenseManager4() {
	}

	public static void register(LicenseManager3 manager) {
		instance = manager;
	}

	public static LicenseManager3 getInstance() {
		LicenseManager3 manager = instance;
		if (manager == null) {
			throw new IllegalStateException("No license manager has been started");
		}
		return manager;
	}

	/**
	 * Whether the Sentinel licence service runs on this machine: the hasplms service on Windows,
	 * the hasplmd daemon elsewhere.
	 */
	public static boolean isSentinelInstalled() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return WindowsServiceUtil.queryServiceStatus("hasplms") != ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}
		if (OsUtils2.isMacOs()) {
			return new File("/usr/local/sbin/hasplmd").exists() || new File("/Library/LaunchDaemons/com.aladdin.hasplmd.plist").exists();
		}
		return new File("/usr/sbin/hasplmd").exists();
	}
}
