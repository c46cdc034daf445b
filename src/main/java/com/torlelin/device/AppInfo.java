package com.torlelin.device;

/**
 * A Bean class that holds information about an application: its package name,
 * version and activity name. After instantiation, use the setter methods to
 * set fields; each setter returns this object.
 */
public class AppInfo {
	/**
	 * All fields start null and stay null until set; the setters do not check their arguments.
	 */
	private String packageName = null;
	private String version = null;
	private String activityName = null;

	public String getPackageName() {
		return packageName;
	}

	public AppInfo setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public AppInfo setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getActivityName() {
		return activityName;
	}

	public AppInfo setActivityName(String activityName) {
		this.activityName = activityName;
		return this;
	}

}
