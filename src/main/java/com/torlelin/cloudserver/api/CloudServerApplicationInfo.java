package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * An application stored on the cloud server.
 */
public class CloudServerApplicationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id = -1;
	private String name;
	private String packageName;
	private String versionName;
	private String platform;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The package (Android) or bundle identifier (iOS) of the application. */
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/** The device type's name ("Android", "iOS", ...). */
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
