package com.torlelin.image.agent.wp;

import java.io.File;

/**
 * Builds the package file and name variants of an application.
 */
final class AppPackageFiles {
	private String appName;
	private File baseDirectory;

	public AppPackageFiles(String pAppName, File pBaseDir) {
		appName = pAppName;
		baseDirectory = pBaseDir;
	}

	public final File getXapFile() {
		return new File(baseDirectory, appName + ".xap");
	}

	String getVersionedName(String pVersionName) {
		// App "Demo" with version name "2" gives "Demo.12".
		return appName + ".1" + pVersionName;
	}
}
