/*
 * Reads Android session settings from a raw capability map on top of the shared fields in
 * BaseCapabilities, and builds the package/activity identifier used to start the app. For cloud
 * apps, a missing package or activity is taken from the app path, split at its single slash, and
 * the result gets a cloud: prefix. The keystore fields carry signing settings unchanged from the
 * map, and only the keystore password can be replaced after construction.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.torlelin.image.agent.appium.Capability;

public class AndroidCapabilities extends BaseCapabilities {
    public final String packageName;
    public final String activityName;
    private boolean useKeystore;
    private String keystorePath;
    private String keystorePassword;
    private String keyAlias;
    private String keyPassword;
    private final boolean autoGrantPermissions;

    public AndroidCapabilities(Map<String, Object> capabilities) {
        super(capabilities);
        this.packageName = (String) capabilities.getOrDefault("packageName", null);
        this.activityName = (String) capabilities.getOrDefault("activityName", null);
        // The false default applies only when the key is absent; a key mapped to null fails when
        // unboxed, and a non-Boolean value fails the cast.
        this.useKeystore = (boolean) capabilities.getOrDefault("useKeystore", false);
        this.keystorePath = (String) capabilities.get("keystorePath");
        this.keystorePassword = (String) capabilities.get("keystorePassword");
        this.keyAlias = (String) capabilities.get("keyAlias");
        this.keyPassword = (String) capabilities.get("keyPassword");
        this.autoGrantPermissions = (boolean) capabilities.getOrDefault("autoGrantPermissions", Capability.AUTO_GRANT_PERMISSIONS.defaultVal);
    }

    /**
     * Non-cloud apps join the two fields without checks. Example for a cloud app with no package
     * or activity set: appPath cloud:com.app/.Main gives package com.app and activity .Main,
     * returning cloud: com.app/.Main.
     */
    public String buildAppIdentifier() {
        if (!isCloudApp()) {
            return joinPackageAndActivity(packageName, activityName);
        }

        String packageNameStr = packageName;
        if (!hasPackageName(packageNameStr)) {
            // appPath is present here because isCloudApp required it.
            packageNameStr = extractPackageName(appPath.get());
        }

        String activityNameStr = activityName;
        if (!hasActivityName(activityNameStr)) {
            activityNameStr = extractActivityName(appPath.get());
        }

        // A package that already holds a slash, such as a multi-slash app path returned whole by
        // extractPackageName, is used as the full identifier.
        if (containsActivitySeparator(packageNameStr)) {
            return addCloudPrefix(packageNameStr);
        }

        return addCloudPrefix(joinPackageAndActivity(packageNameStr, activityNameStr));
    }

    private boolean containsActivitySeparator(String packageNameStr) {
        return !StringUtils.isBlank(packageNameStr) && packageNameStr.contains("/");
    }

    private String addCloudPrefix(String identifier) {
        // Identifiers that already start with cloud:, in any case and after trimming, are left
        // alone so the prefix is never doubled.
        if (StringUtils.isBlank(identifier) || identifier.trim().toLowerCase().startsWith("cloud:")) {
            return identifier;
        }

        return "cloud: " + identifier;
    }

    public static String joinPackageAndActivity(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }

    public static boolean hasActivityName(String activityNameStr) {
        return !StringUtils.isBlank(activityNameStr);
    }

    public static boolean hasPackageName(String packageNameStr) {
        return !StringUtils.isBlank(packageNameStr);
    }

    private static String extractActivityName(String appPath) {
        String[] appPathTokens = appPath.split("/");
        // Only an app path with exactly one slash yields an activity; split drops trailing empty
        // parts, so cloud:a/ counts as one token.
        if (appPathTokens.length == 2) {
            return appPathTokens[1].trim();
        }

        return null;
    }

    private static String extractPackageName(String appPath) {
        String[] appPathTokens = appPath.split("/");
        if (appPathTokens.length == 2) {
            // Drops the first six characters, the cloud: prefix that isCloudApp guarantees at the
            // start of the trimmed path.
            return appPathTokens[0].trim().substring("cloud:".length());
        }

        return appPath.trim();
    }

    public boolean isUseKeystore() {
        return useKeystore;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String password) {
        this.keystorePassword = password;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public boolean isAutoGrantPermissions() {
        return autoGrantPermissions;
    }
}
