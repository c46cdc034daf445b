/*
 * Starts an Android activity from request parameters. Blank strings become null, the package loses
 * any "cloud:" prefix, and the wait package and wait activity fall back to the launch values. The
 * fields are overwritten on each run and then passed to the controller with a fixed 10-second
 * wait.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import org.apache.commons.lang3.StringUtils;

public class StartActivityCommand extends PlatformCommand {

    private String appPackage;
    private String appActivity;
    private String appWaitPackage;
    private String appWaitActivity;
    private boolean dontStopAppOnReset;
    private String intentAction;
    private String intentCategory;
    private String intentFlags;
    private String optionalIntentArguments;

    /**
     * Turns null, empty or whitespace-only text into null so the wait fallbacks treat it as
     * absent; other text is returned untrimmed.
     */
    private static String nullIfBlank(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return s;
    }

    @Override
    protected void executeOnAndroid() {
        appPackage = nullIfBlank(getFirstString("appPackage"));
        appActivity = nullIfBlank(getFirstString("appActivity"));
        appWaitPackage = nullIfBlank(getFirstString("appWaitPackage"));
        appWaitActivity = nullIfBlank(getFirstString("appWaitActivity"));
        dontStopAppOnReset = getBoolean("dontStopAppOnReset");
        intentAction = nullIfBlank(getFirstString("intentAction"));
        intentCategory = nullIfBlank(getFirstString("intentCategory"));
        intentFlags = nullIfBlank(getFirstString("intentFlags"));
        optionalIntentArguments = nullIfBlank(getFirstString("optionalIntentArguments"));
        // Stripping happens before the fallback below, so a missing appWaitPackage also receives
        // the stripped name.
        appPackage = stripCloudPrefix(appPackage);

        // The stop flag passed on is the inverse of dontStopAppOnReset, and 10000L is the wait in
        // milliseconds.
        mController.startActivity(appPackage, appActivity,
                appWaitPackage != null ? appWaitPackage : appPackage,
                appWaitActivity != null ? appWaitActivity : appActivity, intentAction,
                intentCategory,
                intentFlags, optionalIntentArguments, !dontStopAppOnReset, 10000L);
    }
    /**
     * The prefix check ignores case, so " Cloud:com.example " becomes "com.example"; blank input,
     * including null, is returned unchanged.
     */
    private static String stripCloudPrefix(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String trimmed = value.trim();
        if (trimmed.toLowerCase().startsWith("cloud:")) {
            return trimmed.substring("cloud:".length()).trim();
        }
        return trimmed;
    }
}
