/*
 * Holds the launch settings shared by app and bundle capabilities and normalizes them once at
 * construction: a blank target becomes an empty Optional, and noReset overrides fullReset. The URL
 * checks look at the trimmed, lowercased target, so " Cloud:x" counts as cloud.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCapabilities {
    public final Optional<String> target;
    public final boolean instrumentApp;
    public final boolean fullReset;
    public final boolean noReset;
    public final String urlPrefix;
    public final boolean stopAppOnReset;

    public AbstractCapabilities(String target, boolean instrumentApp, boolean fullReset, boolean noReset,
            String urlPrefix, boolean stopAppOnReset) {
        this.target = StringUtils.isBlank(target) ? Optional.empty() : Optional.of(target);
        this.instrumentApp = instrumentApp;
        this.noReset = noReset;
        // If both reset flags arrive true, fullReset is stored as false.
        this.fullReset = noReset ? false : fullReset;
        this.urlPrefix = urlPrefix;
        this.stopAppOnReset = stopAppOnReset;
    }

    public boolean isCloud() {
        return target.isPresent() && target.get().trim().toLowerCase().startsWith("cloud:");
    }

    public boolean isHttp() {
        return target.isPresent() && target.get().trim().toLowerCase().startsWith("http:");
    }

    public boolean hasUrlPrefix() {
        return urlPrefix != null;
    }
}
