package imagestudio;

import com.torlelin.licenseutil.LicenseInfo;

import imagestudio.model.AppSettings;

/**
 * Tells whether the demo applications that ship with the product must be imported (again): they
 * must when they were last imported by another version of the product, or never. The answer is
 * kept in the settings, so each kind of demo is imported once per version.
 */
public final class DemoSettings {

	private DemoSettings() {
	}

	/** Whether the Windows Phone sample applications are to be imported for this version. */
	public static boolean isNewDemoVersion() {
		return updateNeeded("demo.samples.version");
	}

	/** Whether the iOS demo applications are to be imported for this version. */
	public static boolean isDemoUpdateNeeded() {
		return updateNeeded("demo.apps.version");
	}

	private static synchronized boolean updateNeeded(String key) {
		String current = LicenseInfo.getInstance().getProductVersion();
		AppSettings settings = AppSettings.getInstance();
		if (current.equals(settings.getSetting(key))) {
			return false;
		}
		settings.saveSetting(key, current);
		return true;
	}
}
