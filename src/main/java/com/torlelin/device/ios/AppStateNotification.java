/*
 * Carries one app state change (bundle id, process, pid, foreground flag) and lets a later report
 * fill in the app name.
 */
package com.torlelin.device.ios;

public class AppStateNotification {
	public final String bundleId;
	public final String processName;
	public final Boolean foreground;
	public final Integer pid;

	private String appName;

	public AppStateNotification(String bundleId, Boolean foreground, Integer pid, String appName, String processName) {
		this.bundleId = bundleId;
		this.foreground = foreground;
		this.pid = pid;
		this.processName = processName;
		this.appName = appName;
	}

	public String getBundleId() {
		return bundleId;
	}

	public boolean isForeground() {
		// Unboxes foreground, so a null flag throws NullPointerException here and in toString.
		return foreground;
	}

	public Integer getPid() {
		return pid;
	}

	public String toString() {
		return "Notification: App became " + (foreground ? "foreground" : "background") + ": {bundleId: " + bundleId + ", pid: " + pid + ", appName: " + appName + "}";
	}

	public boolean updateAppName(String appName){
		// Only a missing or "unknown" name is replaced, so the first real name sticks; the result
		// tells whether it changed.
		if((this.appName==null) || ("unknown".equalsIgnoreCase(this.appName))) {
			this.appName = appName;
			return true;
		}
		return false;
	}
}
