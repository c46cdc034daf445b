package com.torlelin.image.agent.commands.app;

/**
 * Where an application to install is taken from (a file, a URL or a cloud reference) and, for a
 * cloud reference, the version asked for (null for the latest).
 */
class AppLocation {

	private final String applicationPath;
	private final String version;

	AppLocation(String applicationPath) {
		this(applicationPath, null);
	}

	AppLocation(String applicationPath, String version) {
		this.applicationPath = applicationPath;
		this.version = version;
	}

	String getApplicationPath() {
		return applicationPath;
	}

	String getVersion() {
		return version;
	}
}
