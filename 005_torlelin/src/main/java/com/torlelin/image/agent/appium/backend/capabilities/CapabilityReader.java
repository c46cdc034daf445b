/*
 * Reads typed values from a capability map keyed by AppiumCapability names, using each
 * capability's default when a key is absent. It turns those values into the objects the session
 * code uses: report options, app or bundle launch settings, browser flags and the driver's context
 * type. Every member is static and keeps no state, and none of them changes the map it reads.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.backend.context.ContextType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class CapabilityReader {


    /**
     * Parses the string form with Boolean.valueOf, so only a case-insensitive "true" gives true,
     * and values such as "yes" or 1 give false. Null means the key is absent and has no default.
     */
    private static Boolean readBoolean(Map<String, Object> r, AppiumCapability cap) {
        try {
            Object obj = r.getOrDefault(cap.capName, cap.defaultVal);
            return obj == null ? null: Boolean.valueOf(obj.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns that null into false.
     */
    public static boolean readBooleanOrFalse(Map<String, Object> r, AppiumCapability cap) {
        Boolean result = readBoolean(r, cap);
        return result == null ? false: result;
    }

    public static boolean hasCapability(Map<String, Object> r, AppiumCapability cap) {
         return r.containsKey(cap.capName);
    }

    /**
     * Absent keys fall back to the capability's default, and values that are not strings, such as
     * numbers, come back in their toString form.
     */
    private static String readString(Map<String, Object> r, AppiumCapability cap) {
        try {
            Object obj = r.getOrDefault(cap.capName, cap.defaultVal);
            return obj == null ? null: obj.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Optional<String> getProjectBaseDirectory(Map<String, Object> r) {
        String baseDir = readString(r, AppiumCapability.PROJECT_BASE_DIRECTORY);
        return baseDir == null ? Optional.empty(): Optional.of(baseDir);
    }

    public static Optional<ReportOptions> getReportOptions(Map<String, Object> r) {
        // Built only when a format or a directory was sent. The missing one and the test name then
        // come from their defaults through readString, and may still be null.
        if (r.containsKey(AppiumCapability.REPORT_FORMAT.capName) ||
                r.containsKey(AppiumCapability.REPORT_DIRECTORY.capName)) {
            String format = readString(r, AppiumCapability.REPORT_FORMAT);
            String dir = readString(r, AppiumCapability.REPORT_DIRECTORY);
            String name = readString(r, AppiumCapability.TEST_NAME);
            return Optional.of(new ReportOptions(format, dir, name));
        }
        return Optional.empty();
    }

    public static final Function<Map<String, Object>, Boolean> dontGoHomeOnQuit = r ->  { Boolean b = readBoolean(r, AppiumCapability.DONT_GO_HOME_ON_QUIT); return b == null ? false: b; };

    public static Optional<String> getOrientation(Map<String, Object> r) {
        String orientationStr = readString(r, AppiumCapability.ORIENTATION);
        // For example, "LANDSCAPE" and "landscape" both become "Landscape".
        return orientationStr == null ? Optional.empty() : Optional.of(StringUtils.capitalize(orientationStr.toLowerCase()));
    }

    public static Optional<String> getNvProfile(Map<String, Object> r) {
        return Optional.ofNullable(readString(r, AppiumCapability.NV_PROFILE));
    }

    public static Map<String,String> extractKnownCapabilities(Map<String, Object> capabilities) {
        // Matching ignores case: CapabilityName strings are lowercased into a set, and each caller
        // key is lowercased for the lookup. The result keeps the caller's own key spelling, and
        // keys with null values are dropped.
        Set<String> knownCapabilities = Arrays.stream(CapabilityName.values())
                .map(cap -> cap.capName.toLowerCase()).collect(Collectors.toSet());

        Map<String,String> map = new HashMap<>();
        for (String cap : capabilities.keySet()) {
            if (knownCapabilities.contains(cap.toLowerCase())) {
                Object obj = capabilities.get(cap);
                if (obj != null) {
                    map.put(cap, obj.toString());
                }
            }
        }
        return map;
    }

    /**
     * Checks run in priority order: a true auto-webview value or a Chrome-family browser name
     * gives WEB even when instrumentation is also requested. Only after that does the instrument
     * flag pick INSTRUMENTED.
     */
    public static ContextType getDriverType(Map<String, Object> r) {
        Boolean isAutoWeb = readBoolean(r, AppiumCapability.AUTO_WEBVIEW);
        if (isAutoWeb != null && isAutoWeb) {
            return ContextType.WEB;
        }
        if (isChromeBrowser(readString(r, AppiumCapability.BROWSER_NAME))) {
            return ContextType.WEB;
        }
        if (readBooleanOrFalse(r, AppiumCapability.INSTRUMENT_APP)) {
            return ContextType.INSTRUMENTED;
        }
        return ContextType.NON_INSTRUMENTED;
    }

    public static BrowserFlags getBrowserFlags(Map<String, Object> r) {
        String name = readString(r, AppiumCapability.BROWSER_NAME);
        return new BrowserFlags(isChromeBrowser(name), isSafariBrowser(name));
    }

    /**
     * Uses the same order as the one-argument overload, but the browser test matches Safari, and
     * the served flag is handed to the ContextType factory methods.
     */
    public static ContextType getDriverType(Map<String, Object> r, boolean served) {
        Boolean isAutoWeb = readBoolean(r, AppiumCapability.AUTO_WEBVIEW);
        if (isAutoWeb != null && isAutoWeb) {
            return ContextType.web(served);
        }
        if (isSafariBrowser(readString(r, AppiumCapability.BROWSER_NAME))) {
            return ContextType.web(served);
        }
        if (readBooleanOrFalse(r, AppiumCapability.INSTRUMENT_APP)) {
            return ContextType.instrumented(served);
        }
        return ContextType.nonInstrumented(served);
    }

    public static boolean isUiAutomation(Map<String, Object> r) {
        return ("UIAutomation".equalsIgnoreCase(readString(r, AppiumCapability.AUTOMATION_NAME)));
    }

    private static boolean isChromeBrowser(String browserName) {
        // "chrome", "chromium" and "browser" match in any case, and null never matches.
        return (browserName != null && Arrays.asList(new String[]{"chrome", "chromium", "browser"}).contains(browserName.toLowerCase()));
    }

    private static boolean isSafariBrowser(String browserName) {
        return ("safari".equalsIgnoreCase(browserName));
    }
    public static Optional<AndroidAppCapabilities> getAppCapabilities(Map<String, Object> r) {
        String target = readString(r, AppiumCapability.APP);
        boolean instrument = readBooleanOrFalse(r, AppiumCapability.INSTRUMENT_APP);
        boolean fullReset = readBooleanOrFalse(r, AppiumCapability.FULL_RESET);
        boolean noReset = readBooleanOrFalse(r, AppiumCapability.NO_RESET);
        // When an app is given, a requested full reset clears noReset. Without an app both flags
        // pass through, and the AbstractCapabilities constructor then drops fullReset when noReset
        // is true.
        if (fullReset && target != null) {
            noReset = false;
        }
        // Inverted: this is on unless DONT_STOP_APP_ON_RESET reads true.
        boolean stopAppOnReset = !readBooleanOrFalse(r, AppiumCapability.DONT_STOP_APP_ON_RESET);
        String activity = readString(r, AppiumCapability.APP_ACTIVITY);
        String packageName = readString(r, AppiumCapability.APP_PACKAGE);
        String urlPrefix = null;

        if (isChromeBrowser(readString(r, AppiumCapability.BROWSER_NAME))) {
            urlPrefix = "http://";
        }

        return (target == null && activity == null && packageName == null && urlPrefix == null) ?
                Optional.empty() : Optional
                .of(new AndroidAppCapabilities(target, instrument, fullReset, noReset, urlPrefix, stopAppOnReset,
                        packageName, activity));
    }

    public static Optional<BundleCapabilities> getBundleCapabilities(Map<String, Object> r) {
        String target = readString(r, AppiumCapability.APP);
        boolean instrument = readBooleanOrFalse(r, AppiumCapability.INSTRUMENT_APP);
        boolean fullReset = readBooleanOrFalse(r, AppiumCapability.FULL_RESET);
        boolean noReset = readBooleanOrFalse(r, AppiumCapability.NO_RESET);
        if (fullReset && target != null) {
            noReset = false;
        }
        boolean stopAppOnReset = !readBooleanOrFalse(r, AppiumCapability.DONT_STOP_APP_ON_RESET);
        String bundleId = readString(r, AppiumCapability.BUNDLE_ID);
        String urlPrefix = null;

        // Mirrors getAppCapabilities, except that a Safari browser name sets the prefix and the
        // bundle id stands in for package and activity.
        if (isSafariBrowser(readString(r, AppiumCapability.BROWSER_NAME))) {
            urlPrefix = "http://";
        }

        return (target == null && bundleId == null && urlPrefix == null) ?
                Optional.empty() : Optional
                .of(new BundleCapabilities(target, instrument, fullReset, noReset, urlPrefix, stopAppOnReset,
                        bundleId));
    }

    public static String getAutomationName(Map<String, Object> r) {
        return readString(r, AppiumCapability.AUTOMATION_NAME);
    }
}
