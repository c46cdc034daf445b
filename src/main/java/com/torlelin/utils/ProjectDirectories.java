/*
 * Resolves per-project folders under the instrumentation APK directories and creates them when
 * they are missing.
 */
package com.torlelin.utils;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class ProjectDirectories {
	private static Logger _log = Logger.getLogger(ProjectDirectories.class);
	
	public static File getInstrumentationProjectDir(Long projectId) {
		return getProjectDir(InstrumentationUtils.getOriginalApksDir(), projectId);
	}
	
	public static File getAlternateProjectDir(Long projectId) {
		return getProjectDir(InstrumentationUtils.getApkDir(), projectId);
	}
	
	public static File getProjectDir(File baseDir, Long projectId) {
		// A null id falls back to the base directory, except in the cloud environment, where it
		// throws.
		if (projectId == null) {
			if (AppConfiguration.isCloud()) {
				throw new RuntimeException("Project id must not be null in cloud environment!");
			}
			return baseDir;
		}
		// Each project gets a subfolder named by its numeric id, for example baseDir/42 for id 42.
		File projectDir = new File(baseDir, String.valueOf(projectId));
		if (!projectDir.exists()) {
			projectDir.mkdirs();
		}
		return projectDir;
	}
}
