package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Collection;

/**
 * An application installed on an iOS device, as its agent lists it.
 */
public class IosApplicationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bundleId;
	private String path;
	private boolean debug;
	private String version;
	private Collection<String> urlSchemes;
	private String bundleName;
	private String bundleDisplayName;
	private String bundleExecutable;

	public String getBundleId() {
		return bundleId;
	}

	public String getPath() {
		return path;
	}

	public boolean isDebug() {
		return debug;
	}

	public String getVersion() {
		return version;
	}

	public Collection<String> getUrlSchemes() {
		return urlSchemes;
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getBundleDisplayName() {
		return bundleDisplayName;
	}

	public String getBundleExecutable() {
		return bundleExecutable;
	}
}
