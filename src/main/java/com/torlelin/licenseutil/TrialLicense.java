package com.torlelin.licenseutil;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.logging.LoggerFactory2;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.padlocksoftware.license.LicenseStatus;
import net.padlocksoftware.license.Validator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The licence file (license.lic in the licence folder of the data folder): an evaluation,
 * temporary or legacy licence. It counts only as far as the licence library validates its
 * signature and expiry.
 */
public class TrialLicense implements License {
	private static final Logger log = LoggerFactory2.getLogger(TrialLicense.class);

	private net.padlocksoftware.license.License license;
	private Validator validator;
	private LicenseStatus status = LicenseStatus.Invalid;

	static File getLicenseFile() {
		return new File(new File(AppConfiguration.getDataDir(), "license"), "license.lic");
	}

	@Override
	public void init() {
		license = null;
		validator = null;
		status = LicenseStatus.Invalid;
		File file = getLicenseFile();
		if (!file.exists()) {
			log.info("No license file at " + file);
			return;
		}
		try {
			license = net.padlocksoftware.license.License.read(file);
			validator = new Validator(license);
			status = validator.validate();
		} catch (IOException e) {
			log.error("Could not read license file " + file, e);
			license = null;
		}
	}

	/**
	 * Replaces the licence file with the given one and reads it.
	 */
	public void loadLicenseFile(File f) {
		try {
			FileUtils.copyFile(f, getLicenseFile());
		} catch (IOException e) {
			log.error("Could not install license file " + f, e);
			return;
		}
		init();
	}

	private String getValue(String key) {
		return license == null ? null : license.getProperty(key);
	}

	@Override
	public void close() {
	}

	@Override
	public LicenseStatus getStatus() {
		return status;
	}

	@Override
	public Properties getProperties() {
		return license == null ? null : license.getLicenseProperties();
	}

	@Override
	public boolean hasLicense() {
		return license != null;
	}

	@Override
	public boolean isLicensed() {
		return status == LicenseStatus.Valid;
	}

	@Override
	public boolean isExpired() {
		return status == LicenseStatus.Expired;
	}

	/**
	 * An evaluation licence runs in restricted mode.
	 */
	@Override
	public boolean isRestricted() {
		return "evaluation".equals(getValue("licenseType"));
	}

	@Override
	public boolean isTemporary() {
		return "temporary".equals(getValue("licenseType"));
	}

	/**
	 * The licence's Instances value; 1 without one, 2 for an evaluation licence without one.
	 */
	@Override
	public int getCapacity() {
		String instances = getValue("Instances");
		if (instances != null && !instances.isEmpty()) {
			try {
				return Integer.parseInt(instances.trim());
			} catch (NumberFormatException e) {
				log.error("Failed to read instances: " + instances);
				return 1;
			}
		}
		return isRestricted() ? 2 : 1;
	}

	/**
	 * The names of the licence values that are "true", the features that the licence enables.
	 */
	@Override
	public String getFeatureString() {
		Properties properties = getProperties();
		if (properties == null) {
			return null;
		}
		StringBuilder features = new StringBuilder();
		for (String name : new TreeMap<String, String>((Map) properties).keySet()) {
			if ("true".equals(properties.getProperty(name))) {
				features.append(name).append(';');
			}
		}
		return features.toString();
	}

	@Override
	public long getTimeToGo() {
		return validator == null ? -1 : validator.getTimeRemaining(Calendar.getInstance().getTime());
	}

	@Override
	public String getLicenseInfo() {
		if (license == null) {
			return "No license file was found.";
		}
		StringBuilder info = new StringBuilder("License status: " + status + LicenseManager4.LINE_SEPARATOR);
		for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(getProperties()).entrySet()) {
			info.append(entry.getKey()).append(": ").append(entry.getValue()).append(LicenseManager4.LINE_SEPARATOR);
		}
		return info.toString();
	}

	/**
	 * Cloud licence updates are not for a licence file.
	 */
	@Override
	public void updateCloudLicense(CloudServerLicenseInfo info) {
	}
}
