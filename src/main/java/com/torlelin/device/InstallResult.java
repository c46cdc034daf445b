package com.torlelin.device;

/**
 * What an application install put on the device: the application's package (bundle) id and
 * version; null where they were not known.
 */
public class InstallResult {
	public String packageName;
	public String version;

	@Override
	public String toString() {
		return packageName + " " + version;
	}
}
