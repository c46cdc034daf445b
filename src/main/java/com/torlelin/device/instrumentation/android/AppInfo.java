/*
 * Plain holder for APK details; hasInternetPermission starts true until set otherwise.
 */
package com.torlelin.device.instrumentation.android;

public final class AppInfo {
	public String packageName = null;
	public String activityName = null;
	public boolean hasInternetPermission = true;
	public boolean isWatch = false;
}
