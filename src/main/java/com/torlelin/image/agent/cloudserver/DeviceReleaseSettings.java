package com.torlelin.image.agent.cloudserver;

/**
 * How devices are released, as the cloud server's configuration sets it
 * ("device-release-without-cleanup-enabled"): off until the configuration turns it on.
 */
public class DeviceReleaseSettings {

	private static volatile boolean releaseWithoutCleanupEnabled = false;

	private DeviceReleaseSettings() {
	}

	public static boolean isReleaseWithoutCleanupEnabled() {
		return releaseWithoutCleanupEnabled;
	}

	public static void setReleaseWithoutCleanupEnabled(boolean enabled) {
		releaseWithoutCleanupEnabled = enabled;
	}
}
