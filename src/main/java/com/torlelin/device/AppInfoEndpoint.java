package com.torlelin.device;

public enum AppInfoEndpoint {
    APP_INFO("appinfo"),
    BUNDLE_IDENTIFIER("appinfo?key=CFBundleIdentifier"),
    BUNDLE_DYSPLAY_NAME("appinfo?key=CFBundleDisplayName"),
    BUNDLE_VERSION("appinfo?key=CFBundleVersion"),
    BUNDLE_VERSION_STR("appinfo?key=CFBundleShortVersionString"),
    BUNDLE_NAME("appinfo?key=CFBundleName"),
    BUNDLE_SIGNATURE("appinfo?key=CFBundleSignature"),
    BUNDLE_LOCALS("appinfo?key=CFBundleLocalizations"),
    URL_SCHEMES("appinfo?key=CFBundleURLTypes");

    /**
     * Relative request path; every constant but APP_INFO selects one Info.plist key through the
     * key parameter.
     */
    public String path;

    private AppInfoEndpoint(final String val) {
        this.path = val;
    }
}
