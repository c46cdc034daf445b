package com.torlelin.image.agent.appium;

import java.util.Map;

/**
 * The kind of session chosen for a device (an application, a browser or none) with the
 * capabilities (settings) chosen for it.
 */
public class IosAppSettings {

	public enum AppType {
		APP,
		BROWSER,
		NO_APP
	}

	private final AppType appType;
	private final Map<BrowserSettings, Object> capabilities;

	public IosAppSettings(AppType appType, Map<BrowserSettings, Object> capabilities) {
		this.appType = appType;
		this.capabilities = capabilities;
	}

	public AppType getAppType() {
		return appType;
	}

	public Map<BrowserSettings, Object> getCapabilities() {
		return capabilities;
	}
}
