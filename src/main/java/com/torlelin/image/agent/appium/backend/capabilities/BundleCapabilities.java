/*
 * Launch settings for a bundle-based app: the shared target, reset and URL-prefix settings from
 * AbstractCapabilities, plus a bundle id that may be null.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class BundleCapabilities extends AbstractCapabilities {
    public final String bundleId;

    public BundleCapabilities(String target, boolean instrumentApp, boolean fullReset, boolean noReset,
            String urlPrefix, boolean stopAppOnReset,
            String bundleId) {
        super(target, instrumentApp, fullReset, noReset, urlPrefix, stopAppOnReset);
        this.bundleId = bundleId;
    }
}
