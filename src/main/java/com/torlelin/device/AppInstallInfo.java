package com.torlelin.device;

import java.io.File;

/**
 * The application file to install on an Android device and what is known of it: its package,
 * version code and name, and the instrumented copy ("skeleton") beside it, when there is one.
 */
public class AppInstallInfo {

	private File file;
	private File instrumentedFile;
	private String packageName;
	private int version;
	private String versionName;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * The instrumented copy of the file, null when none is known.
	 */
	public File getSkeletonFile() {
		return instrumentedFile;
	}

	public void setInstrumentedFile(File instrumentedFile) {
		this.instrumentedFile = instrumentedFile;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
