/*
 * Holds the platform-neutral session settings read from a raw capability map, applying defaults
 * and the rule that noReset overrides fullReset. The app path is normalised to an Optional, and a
 * cloud path gets the app version appended, which subclasses then read when building identifiers.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseCapabilities {
    public final Optional<String> appPath;
    public final boolean toInstrument;
    public final boolean fullReset;
    public final boolean noReset;
    public final String browserName;
    public final boolean stopOnReset;
    public final Optional<String> appVersion;

    private static boolean isCloudAppPath(String appPathRaw) {
        return appPathRaw != null
                && !StringUtils.isBlank(appPathRaw)
                && appPathRaw.trim().toLowerCase().startsWith("cloud:");
    }

    public BaseCapabilities(Map<String, Object> capabilities) {
        this.appVersion = Optional.ofNullable((String) capabilities.getOrDefault("appVersion", null));
        String appPathRaw = (String) capabilities.getOrDefault("appPath", null);
        if (StringUtils.isBlank(appPathRaw)) {
            this.appPath = Optional.empty();
        } else {
            // Example: appPath cloud:com.app with appVersion 2.1 becomes cloud:com.app:2.1;
            // non-cloud paths are kept unchanged.
            if (isCloudAppPath(appPathRaw) && appVersion.isPresent()) {
                appPathRaw += ":" + appVersion.get();
            }
            this.appPath = Optional.of(appPathRaw);
        }

        this.toInstrument = (boolean) capabilities.getOrDefault("toInstrument", false);
        this.noReset = (boolean) capabilities.getOrDefault("noReset", true);
        boolean fullReset = (boolean) capabilities.getOrDefault("fullReset", false);
        // noReset defaults to true, so fullReset takes effect only when noReset is explicitly
        // false.
        this.fullReset = noReset ? false : fullReset;
        this.browserName = (String) capabilities.getOrDefault("browserName", null);
        this.stopOnReset = (boolean) capabilities.getOrDefault("stopOnReset", true);
    }

    public boolean isCloudApp() {
        return appPath.isPresent() && isCloudAppPath(appPath.get());
    }

    public boolean isHttpAppPath() {
        return appPath.isPresent() && (appPath.get().trim().toLowerCase().startsWith("http:")
                || appPath.get().trim().toLowerCase().startsWith("https:"));
    }


    public boolean hasBrowserName() {
        return this.browserName != null;
    }

    public boolean isResetEnabled() {
        // True only when both flags are false.
        return !noReset && !fullReset;
    }

    public boolean isSessionReusable() {
        // Since fullReset is forced false whenever noReset is true, this equals !fullReset.
        return noReset || !fullReset;
    }
}
