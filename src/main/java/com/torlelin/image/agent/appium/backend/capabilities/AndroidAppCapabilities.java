package com.torlelin.image.agent.appium.backend.capabilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Works out the Android launch target from the app target, package and activity options.
 */
public class AndroidAppCapabilities extends AbstractCapabilities {
    public final String packageName;
    public final String activityName;

    public AndroidAppCapabilities(String target, boolean instrumentApp, boolean fullReset, boolean noReset,
            String urlPrefix, boolean stopAppOnReset,
            String packageName, String activityName) {
        super(target, instrumentApp, fullReset, noReset, urlPrefix, stopAppOnReset);
        this.packageName = packageName;
        this.activityName = activityName;
    }

    /**
     * Explicit package and activity options take precedence over values parsed from a cloud app
     * target. Example: app "cloud:com.a/.Main" with neither option gives "cloud: com.a/.Main".
     */
    public String getLaunchTarget() {
        if (!isCloud()) {
            return joinPackageActivity(this.packageName, this.activityName);
        }
        //if package option is set, it will be used for cloud launch (ignoring the app if it is supplied).
        //otherwise, package will be extracted from the app.
        String packageName = this.packageName;
        if (!isPackagePresent(packageName)) {
            packageName = extractPackage(this.target.get());
        }

        //if activity option is set, it will be used for cloud launch (ignoring the app if it is supplied).
        //otherwise, activity will be extracted from the app.
        String activityName = this.activityName;
        if (!isActivityPresent(activityName)) {
            activityName = extractActivity(this.target.get());
        }

        // if package includes "/" assume packageName is not specified properly, and activity is not used
        if (containsActivitySeparator(packageName)) {
            return toCloudTarget(packageName);
        }
        return toCloudTarget(joinPackageActivity(packageName, activityName));
    }

    private boolean containsActivitySeparator(String sbd) {
        return (!StringUtils.isBlank(sbd) && sbd.contains("/"));
    }

    /**
     * Adds "cloud: " with a trailing space unless the value already starts with "cloud:" (any
     * case). Blank values are returned unchanged.
     */
    private String toCloudTarget(String val) {
        if (!StringUtils.isBlank(val)) {
            if (!val.trim().toLowerCase().startsWith("cloud:")) {
                return "cloud: " + val;
            }
        }
        return val;
    }

    public static String joinPackageActivity(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }

    public static boolean isActivityPresent(String activityName) {
        return !StringUtils.isBlank(activityName);
    }

    public static boolean isPackagePresent(String packageName) {
        return !StringUtils.isBlank(packageName);
    }


    /**
     * Expects exactly one "/" in the target; any other count gives null.
     */
    private static String extractActivity(String target) {
        String[] tokens = target.split("/");
        if (tokens.length != 2) {
            return null;
        }
        return tokens[1].trim();
    }

    /**
     * Strips the six characters of "cloud:" from the trimmed first token. Without exactly one "/",
     * the whole trimmed target is returned with its prefix.
     */
    private static String extractPackage(String target) {
        String packageName = "cloud:";
        String[] tokens = target.split("/");
        if (tokens.length != 2) {
            return target.trim();
        }
        return tokens[0].trim().substring(packageName.length());
    }
}
