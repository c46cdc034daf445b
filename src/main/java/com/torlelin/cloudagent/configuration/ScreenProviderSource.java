package com.torlelin.cloudagent.configuration;

/**
 * What produced a device's screen frames.
 */
public enum ScreenProviderSource {
	UIAUTOMATOR
}
