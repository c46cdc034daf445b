/*
 * Holds string constants for iOS bundle identifiers, the app type name and option keys that
 * configure non-instrumented dumps, screenshot scaling and dump focus.
 */
package com.torlelin.device;

public final class IosDumpConstants {
    public static final String SAFARI_BUNDLE_ID = "com.apple.mobilesafari";
    public static final String APPLE_BUNDLE_PREFIX = "com.apple.";
    public static final String DUMP_NODE_BASED_BUNDLE_OPTION = "ios.non-instrumented.dump.node-based.bundle";
    public static final String DUMP_ESCAPE_ATTRIBUTES_OPTION = "ios.non-instrumented.dump.escape.attributes";
    public static final String DUMP_PARAMETERS_OPTION = "ios.non-instrumented.dump.parameters";
    public static final String XCELEMENT_TYPE_INCLUDE_OPTION = "xcelement.type.include";
    public static final String SPRINGBOARD_NAME = "SPRINGBOARD";
    public static final String SPRINGBOARD_BUNDLE_ID = "com.apple.springboard";
    public static final String SCREENSHOT_SCALE_FACTOR_OPTION = "ios.paltielx.screenshoter.scale.factor";
    public static final String PREFERENCES_BUNDLE_ID = "com.apple.Preferences";
    public static final String APP_TYPE = "app";
    public static final String APP_SHORT_VERSION_KEY;
    public static final String APP_VERSION_KEY;
    public static final String DUMP_FOCUS_PROCESS_OPTION = "ios.dump.focus.process";


    static {
        // Both version keys are built once at class load by prefixing app. to a BundleVersionKey
        // string, giving app.CFBundleShortVersionString and app.CFBundleVersion.
        APP_SHORT_VERSION_KEY = "app." + BundleVersionKey.CFBUNDLE_SHORT_VERSION.toString();
        APP_VERSION_KEY = "app." + BundleVersionKey.CFBUNDLE_VERSION.toString();
    }
}
