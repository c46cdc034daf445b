/*
 * Mutable holder for an application's package name, version and activity name. Every field starts
 * null, and each setter returns the same instance so calls can be chained.
 */
package com.torlelin.device;

public class AppInfo {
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
		return this.version;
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
