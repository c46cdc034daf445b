package com.torlelin.imagestudio.apps;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.device.DeviceType;

import java.util.Comparator;
import java.util.Map;

/**
 * The applications that may not be installed or instrumented, and those that stand on the devices
 * already and are started by a set activity. Both lists are settings: a key
 * "application.blacklist.&lt;package or bundle id&gt;" lists an application as blacklisted, a key
 * "application.builtin.&lt;package or bundle id&gt;" with the activity as value lists a built-in one.
 */
public final class BlacklistChecker {
	public static final String BLACKLIST_PREFIX = "application.blacklist.";
	public static final String BUILTIN_PREFIX = "application.builtin.";

	/** Among cloud applications of one name, the newest (highest id) first. */
	public static final Comparator<AppDescriptor> CLOUD_PRIORITY_COMPARATOR =
			Comparator.comparingInt(AppDescriptor::getId).reversed();

	private BlacklistChecker() {
	}

	private static String setting(String prefix, String app) {
		if (app == null) {
			return null;
		}
		String id = app.toLowerCase();
		for (Map.Entry<Object, Object> entry : AppConfiguration.getInstance().getProperties().entrySet()) {
			String key = entry.getKey().toString().toLowerCase();
			if (key.startsWith(prefix) && key.substring(prefix.length()).equals(id)) {
				return entry.getValue().toString().trim();
			}
		}
		return null;
	}

	public static boolean isBlacklisted(String app) {
		return setting(BLACKLIST_PREFIX, app) != null;
	}

	public static boolean isListed(AppDescriptor app) {
		String activity = app == null ? null : setting(BUILTIN_PREFIX, app.getIdentifier());
		return activity != null && !activity.isEmpty();
	}

	/** The activity that a built-in application is started by; null when it is not listed. */
	public static String getListedActivity(AppDescriptor app) {
		return isListed(app) ? setting(BUILTIN_PREFIX, app.getIdentifier()) : null;
	}

	/** The application of that name or path and version name (any version when none is given). */
	public static AppDescriptor findApplication(String path, String versionName) {
		AppDescriptor app = AppManager.getInstance().findApplication(path, versionName);
		if (app == null && (versionName == null || versionName.isEmpty())) {
			app = AppManager.getInstance().findApplication(path);
		}
		return app;
	}

	/** The descriptor of a cloud application; null when it names no application. */
	public static AppDescriptor toAppDescriptor(CloudServerApplicationInfo info) {
		if (info == null || (info.getName() == null && info.getPackageName() == null)) {
			return null;
		}
		return AppDescriptor.cloud(info.getId(), info.getName(), info.getPackageName(), info.getVersionName(),
				DeviceType.getDeviceType(info.getPlatform()));
	}
}
