package com.torlelin.device.instrumentation.android;

import java.io.File;

/**
 * What instrumenting or reading an APK gives: its package and launch activity, whether it was
 * instrumented, and the files made (the APK to install, the decoded skeleton, the properties
 * file).
 */
public class ApkInfo {
	public String packageName;
	public String activityName;
	private boolean instrumented;
	private File apkFile;
	private File decodedDir;
	private File outputFile;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getMainActivity() {
		return activityName;
	}

	public void setMainActivity(String mainActivity) {
		this.activityName = mainActivity;
	}

	public boolean isInstrumented() {
		return instrumented;
	}

	public void setInstrumented(boolean instrumented) {
		this.instrumented = instrumented;
	}

	public File getApkFile() {
		return apkFile;
	}

	public void setApkFile(File apkFile) {
		this.apkFile = apkFile;
	}

	public File getDecodedDir() {
		return decodedDir;
	}

	public void setDecodedDir(File decodedDir) {
		this.decodedDir = decodedDir;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
}
