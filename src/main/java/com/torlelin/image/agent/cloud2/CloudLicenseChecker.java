/*
 * Keeps the licence answer from the first configured cloud server and turns denied answers into
 * exceptions. refreshLicense stores the result of CloudServerManager.checkLicense in licenseInfo.
 * enforceAccess then throws for the three denial values it checks, while null or any other value
 * passes. isRestricted decides separately, from the local licence, whether cloud use is
 * restricted, and LicenseCheckTask runs refreshLicense as a Runnable.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.License.LicenseManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import imagestudio.ImageStudioApp;
import imagestudio.LicenseFeature;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Check of cloud server licence. Stores the cloud server access status.
 */
public class CloudLicenseChecker {
	private static final Logger log = Logger.getLogger(CloudLicenseChecker.class);
	private static CloudLicenseChecker instance = new CloudLicenseChecker();
	public boolean enabled = false;
	private volatile boolean running = false;
	/**
	 * True until a failure has been logged with its stack trace; the next success resets it.
	 */
	private boolean reportErrors = true;
	/**
	 * Null until the first successful refresh, and enforceAccess lets null pass.
	 */
	private CloudServerLicenseInfo licenseInfo;

	public static CloudLicenseChecker getInstance() {
		return instance;
	}

	public static boolean isRestricted() {
		// The checks run in order: an expired licence restricts; then the cloud feature lifts the
		// restriction; then the manual flag restricts; otherwise nothing restricts. So an expired
		// licence restricts even when the cloud feature is present.
		if (LicenseManager3.getInstance().isExpired()) {
			log.info("Connection to cloud is restricted (Evaluation)");
			return true;
		}
		if (LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.CLOUD)) {
			log.info("Connect to cloud feature found. Client is not cloud restricted");
			return false;
		}
		if (ImageStudioApp.manualCloudRestriction) {
			log.info("Connection to cloud is restricted (Manual) without cloud feature");
			return true;
		}
		log.info("SeeTest automation is not cloud restricted by default");
		return false;
	}

	/** Refresh license information */
	public final synchronized void refreshLicense() {
		try {
			if (running) {
				return;
			}
			running = true;
			CloudServerManager cloudManager = CloudServerManager.getInstance();
			String accessId = cloudManager.getFirstServerName();
			if (accessId == null) {
				return;
			}
			try {
				licenseInfo = cloudManager.checkLicense(accessId, new HashMap<String, String>());
				reportErrors = true;
				log.info("Cloud Server access status: " + licenseInfo);
			} catch (Exception e) {
				if (reportErrors) {
					log.error("Cannot check licence on cloud server " + e.getMessage(), e);
					reportErrors = false;
				}
				else {
					log.error("Cannot check licence on cloud server " + e.getMessage());
				}
			}
		} finally {
			running = false;
		}
	}

	/**
	 * Raises exception if access to the cloud server is denied.
	 */
	public final void enforceAccess() {
		// Compared by identity, so only these constant instances throw; for example, MANY_CLIENTS
		// throws, while a granted or null status returns normally.
		if (this.licenseInfo == CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_MANY_CLIENTS) {
			throw new RuntimeException("Too many clients are connected to cloud. Access is blocked.");
		}
		else if (this.licenseInfo == CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION) {
			throw new RuntimeException("Cloud server version is incompatible with SeeTest version. Access is blocked.");
		}
		else if (this.licenseInfo == CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE) {
			throw new RuntimeException("Cannot check licence on cloud server. Access is blocked.");
		}
	}
}
