package com.torlelin.image.agent.cloud;

import com.torlelin.image.agent.cloudserver.CloudServerSettingsStore;
import com.torlelin.imagestudio.ConnectionSettings;

/**
 * The agent's cloud settings: whether it runs in cloud mode and the cloud server it is
 * configured with (the "cloudserver.list" setting, read through CloudServerSettingsStore).
 */
public final class CloudSettings {

	/** The same mode as CloudDevice's. */
	public static final int CLOUD_MODE = CloudDevice.CLOUD_MODE;

	private static final CloudSettings instance = new CloudSettings();

	private CloudSettings() {
	}

	public static CloudSettings getInstance() {
		return instance;
	}

	/** The configured server as stored, or null when none is configured. */
	public String getServerAddress() {
		ConnectionSettings configuration = new CloudServerSettingsStore().getConfiguration();
		return configuration == null ? null : configuration.toString();
	}

	/** True when the configured server was last seen available. */
	public static boolean isServerAvailable() {
		return new CloudServerSettingsStore().getAvailableConfiguration() != null;
	}
}
