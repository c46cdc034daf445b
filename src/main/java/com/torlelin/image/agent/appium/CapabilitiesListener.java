package com.torlelin.image.agent.appium;

import imagestudio.scriptbuilder.ScriptStep;

import java.util.List;

/**
 * Told when the capabilities of the session change, and of the script commands that set them.
 */
public interface CapabilitiesListener {

	void onCapabilitiesChanged(IosAppSettings settings);

	void onCapabilityCommands(List<ScriptStep> capabilities);
}
