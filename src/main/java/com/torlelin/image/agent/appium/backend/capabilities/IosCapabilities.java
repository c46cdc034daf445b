/*
 * Adds the iOS bundle id, null when absent, to the shared settings parsed by the base class.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.Map;

public class IosCapabilities extends BaseCapabilities {
    public final String bundleId;

    public IosCapabilities(Map<String, Object> capabilities) {
        super(capabilities);
        bundleId = (String) capabilities.getOrDefault("bundleId", null);
    }
}
