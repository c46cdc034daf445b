/*
 * Mutable holder for a package name and a version string, both null until assigned.
 */
package com.torlelin.device;

public final class AppInfo {
	public String packageName = null;
	public String version = null;
}
