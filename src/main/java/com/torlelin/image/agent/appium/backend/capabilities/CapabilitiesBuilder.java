/*
 * Collects capability values under the string keys that AndroidCapabilities, IosCapabilities and
 * BaseCapabilities read, then hands the map to one of those constructors. Each with-method stores
 * its keys and returns the same builder for chaining, and a later call for the same key overwrites
 * the earlier value.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.HashMap;
import java.util.Map;

public class CapabilitiesBuilder {
    /**
     * The map is passed straight to the capability constructors without a copy here, and the same
     * builder can build both an Android and an iOS object from it.
     */
    protected Map<String,Object> capabilities = new HashMap<>();

    public CapabilitiesBuilder withAppVersion(String appVersion) {
        capabilities.put("appVersion", appVersion);
        return this;
    }
    public CapabilitiesBuilder withBrowserName(String browserName) {
        capabilities.put("browserName", browserName);
        return this;
    }

    public CapabilitiesBuilder withStopOnReset(boolean stopOnReset) {
        capabilities.put("stopOnReset", stopOnReset);
        return this;
    }

    /**
     * Boolean setters take primitives, so the map never holds null for keys the constructors
     * unbox.
     */
    public CapabilitiesBuilder withNoReset(boolean noReset) {
        capabilities.put("noReset", noReset);
        return this;
    }

    public CapabilitiesBuilder withFullReset(boolean fullReset) {
        capabilities.put("fullReset", fullReset);
        return this;
    }

    public CapabilitiesBuilder withToInstrument(boolean toInstrument) {
        capabilities.put("toInstrument", toInstrument);
        return this;
    }

    public CapabilitiesBuilder withAppPath(String appPath) {
        capabilities.put("appPath", appPath);
        return this;
    }

    public CapabilitiesBuilder withActivityName(String activityName) {
        capabilities.put("activityName", activityName);
        return this;
    }

    public CapabilitiesBuilder withPackageName(String packageName) {
        capabilities.put("packageName", packageName);
        return this;
    }

    public CapabilitiesBuilder withBundleId(String bundleId) {
        capabilities.put("bundleId", bundleId);
        return this;
    }

    /**
     * Also sets useKeystore to true; no method on the builder sets it back to false.
     */
    public CapabilitiesBuilder withKeystore(String path, String password, String alias, String keyPassword) {
        capabilities.put("useKeystore", true);
        capabilities.put("keystorePath", path);
        capabilities.put("keystorePassword", password);
        capabilities.put("keyAlias", alias);
        capabilities.put("keyPassword", keyPassword);
        return this;
    }

    public AndroidCapabilities buildAndroid() {
        return new AndroidCapabilities(capabilities);
    }

    public IosCapabilities buildIos() {
        return new IosCapabilities(capabilities);
    }

    public CapabilitiesBuilder withAutoGrantPermissions(boolean autoGrantPermissions) {
        capabilities.put("autoGrantPermissions", autoGrantPermissions);
        return this;
    }
}
