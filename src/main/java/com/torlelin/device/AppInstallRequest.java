package com.torlelin.device;

import java.io.File;
import java.util.List;

/**
 * An iOS application to prepare (sign, instrument) and install: the file and the name it was
 * uploaded under, its package and bundle identifiers, version, architectures, the project it
 * belongs to, the build suffix and profile to sign with, and the file installed last.
 */
public class AppInstallRequest {

	private File file;
	private File installedIpaFile;
	private String originalName;
	private String packageName;
	private String bundleIdentifier;
	private int version;
	private String versionString;
	private List<String> architectures;
	private Long projectId;
	private String buildSuffix;
	private String defaultProfileUuid;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getInstalledIpaFile() {
		return installedIpaFile;
	}

	public void setInstalledIpaFile(File installedIpaFile) {
		this.installedIpaFile = installedIpaFile;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	public List<String> getArchitectures() {
		return architectures;
	}

	public void setArchitectures(List<String> architectures) {
		this.architectures = architectures;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public String getBuildSuffix() {
		return buildSuffix;
	}

	public void setBuildSuffix(String buildSuffix) {
		this.buildSuffix = buildSuffix;
	}

	public String getDefaultProfileUuid() {
		return defaultProfileUuid;
	}

	public void setDefaultProfileUuid(String defaultProfileUuid) {
		this.defaultProfileUuid = defaultProfileUuid;
	}
}
