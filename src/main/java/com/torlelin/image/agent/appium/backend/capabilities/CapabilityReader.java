/*
 * Reads typed settings from a capability map keyed by each Capability's capName, falling back to
 * that capability's defaultVal when the key is absent. Three private extractors turn raw values
 * into Boolean, String or Integer and catch failures, and most public readers are built on them.
 * Higher-level readers combine several capabilities: the context type from the webview, browser
 * and instrumentation settings, report options from the report pair, and Android or iOS app
 * options assembled through CapabilitiesBuilder.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.torlelin.image.agent.appium.Capability;
import com.torlelin.image.agent.appium.backend.context.Context2;

public class CapabilityReader {

    private CapabilityReader() {}

    private static Logger mLog = Logger.getLogger(CapabilityReader.class);

    /**
     * getOrDefault uses defaultVal only when the key is missing, so a key mapped to null yields
     * null. Boolean.valueOf is true only for the text "true" in any case: "TRUE" gives true, while
     * "yes" and 1 give false. Any exception is logged and gives false.
     */
    private static Boolean extractBoolean(Map<String, Object> capabilities, Capability cap) {
        try {
            Object capAsObject = capabilities.getOrDefault(cap.capName, cap.defaultVal);
            if(capAsObject == null)
                return null;
            String capAsString = capAsObject.toString();
            return Boolean.valueOf(capAsString);
        } catch(Exception e) {
            mLog.error("Failed to extract: " + cap.capName, e);
            return false;
        }
    }

    /**
     * Turns a missing value with no default into false.
     */
    public static boolean getFlag(Map<String, Object> capabilities, Capability cap) {
        Boolean flag = extractBoolean(capabilities, cap);
        return flag == null ? false : flag;
    }

    /**
     * Checks only explicit keys; a capability that merely has a defaultVal reports false.
     */
    public static boolean hasCapability(Map<String, Object> capabilities, Capability cap) {
        return capabilities.containsKey(cap.capName);
    }

    /**
     * Any value is turned into text with toString; a failure is logged and gives null.
     */
    private static String extractString(Map<String, Object> capabilities, Capability cap) {
        try {
            Object capAsObject = capabilities.getOrDefault(cap.capName, cap.defaultVal);
            if(capAsObject == null)
                return null;
            return capAsObject.toString();
        } catch(Exception e) {
            mLog.error("Failed to extract: " + cap.capName, e);
            return null;
        }
    }

    /**
     * Parses the value's text, so "30" and 30 both give 30, but "30.5" or a Double 30.0 (text
     * "30.0") fail parsing. Such failures give null silently, without logging.
     */
    public static Integer extractInteger(Map<String, Object> capabilities, Capability cap) {
        try {
            Object capAsObject = capabilities.getOrDefault(cap.capName, cap.defaultVal);
            if(capAsObject == null)
                return null;
            return Integer.parseInt(capAsObject.toString());
        } catch(Exception e) {
            return null;
        }
    }

    public static Optional<String> getProjectBaseDirectory(Map<String, Object> capabilities) {
        String baseDirString = extractString(capabilities, Capability.PROJECT_BASE_DIRECTORY);
        return baseDirString == null ? Optional.empty() : Optional.of(baseDirString);
    }

    /**
     * Seconds are converted to milliseconds in long arithmetic and then narrowed; for example 60
     * gives 60000.
     */
    public static Optional<Integer> getNewCommandTimeoutMillis(Map<String, Object> capabilities) {
        Integer timeoutSeconds = extractInteger(capabilities, Capability.NEW_COMMAND_TIMEOUT_SECONDS);
        if(timeoutSeconds == null) {
            return Optional.empty();
        } else {
            return Optional.of(Long.valueOf(TimeUnit.SECONDS.toMillis(timeoutSeconds)).intValue());
        }
    }

    /**
     * Report options exist once either half of the pair is given explicitly. The other half, and
     * the test name, then fall back to their defaultVal, so a field may still be null.
     */
    public static Optional<ReportOptions> getReportOptions(Map<String, Object> capabilities) {
        if(! capabilities.containsKey(Capability.REPORT_FORMAT.capName) && ! capabilities.containsKey(Capability.REPORT_DIRECTORY.capName)) {
            return Optional.empty();
        } else {
            String format = extractString(capabilities, Capability.REPORT_FORMAT);
            String directory = extractString(capabilities, Capability.REPORT_DIRECTORY);
            String testName = extractString(capabilities, Capability.TEST_NAME);
            return Optional.of(new ReportOptions(format, directory, testName));
        }
    }

    public static AppiumVersion getAppiumVersion(Map<String, Object> capabilities) {
        String appiumVersionCapability = extractString(capabilities, Capability.APPIUM_VERSION);
        return new AppiumVersion(appiumVersionCapability);
    }

    /**
     * Same result as getFlag for DONT_GO_HOME_ON_QUIT, packaged as a Function so callers can pass
     * the reader around.
     */
    public final static Function<Map<String, Object>, Boolean> DONT_GO_HOME_ON_QUIT_READER = (caps) -> {
        Boolean flag = extractBoolean(caps, Capability.DONT_GO_HOME_ON_QUIT);
        return flag == null ? false : flag;
    };

    public static Optional<String> getOrientation(Map<String, Object> capabilities) {
		String orientation = extractString(capabilities, Capability.ORIENTATION);
		if (orientation == null)
			return Optional.empty();

		// Normalises case, so "LANDSCAPE" and "landscape" both become "Landscape".
		orientation = StringUtils.capitalize(orientation.toLowerCase());
		return Optional.of(orientation);
	}

    public static Optional<String> getNvProfile(Map<String, Object> capabilities) {
        return Optional.ofNullable(extractString(capabilities, Capability.NV_PROFILE));
    }

    /**
     * Matches keys against SpecialCapability names ignoring case, but stores each entry under its
     * original spelling. Keys that differ only in case are all kept, null values are dropped, and
     * defaults are not applied.
     */
    public static Map<String, String> getKnownCapabilityStrings(Map<String, Object> capabilities) {
        Set<String> knownKeys = Arrays.stream(SpecialCapability.values())
                .map(c -> c.capName.toLowerCase())
                .collect(Collectors.toSet());
        Map<String, String> knownCapabilityValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
            if(knownKeys.contains(entry.getKey().toLowerCase())) {
                Object valueAsObject = capabilities.get(entry.getKey());
                if(valueAsObject != null) { // just ignore null values
                    knownCapabilityValues.put(entry.getKey(), valueAsObject.toString());
                }
            }
        }
        return knownCapabilityValues;
    }

    /**
     * Checks in order of precedence: autoWebview true, then a Chrome-family browser name, then the
     * instrument flag. For example, autoWebview false with browserName "Chromium" gives the web
     * context.
     */
    public static Context2 getContextType(Map<String, Object> capabilities) {
        Boolean autoWebview = extractBoolean(capabilities, Capability.AUTO_WEBVIEW);
        if (autoWebview != null && autoWebview)
            return Context2.webContext;

        String browserName = extractString(capabilities, Capability.BROWSER_NAME);
        if (isChromeFamilyBrowser(browserName))
            return Context2.webContext;

        boolean shouldInstrument = getFlag(capabilities, Capability.INSTRUMENT_APP);
        if (shouldInstrument)
            return Context2.nativeInstrumentedContext;

        return Context2.nativeNonInstrumentedContext;
    }

    /**
     * First flag is Chrome family, second is Safari; no browser name matches both, so at most one
     * is true.
     */
    public static BooleanPair getBrowserOptions(Map<String, Object> capabilities) {
        String browserName = extractString(capabilities, Capability.BROWSER_NAME);
        return new BooleanPair(isChromeFamilyBrowser(browserName), isSafariBrowser(browserName));
    }

    /**
     * Same precedence as getContextType, except that a Safari browser name, not a Chrome-family
     * one, selects web. The re-run flag is passed to whichever factory is chosen.
     */
    public static Context2 getContextTypeFor(Map<String, Object> capabilities,
                                             boolean iosInstrumentedNeedsReRun) {
        Boolean autoWebview = extractBoolean(capabilities, Capability.AUTO_WEBVIEW);
        if (autoWebview != null && autoWebview) {
            return Context2.createWeb(iosInstrumentedNeedsReRun);
        }

        String browserName = extractString(capabilities, Capability.BROWSER_NAME);
        if (isSafariBrowser(browserName)) {
            return Context2.createWeb(iosInstrumentedNeedsReRun);
        }

        boolean shouldInstrument = getFlag(capabilities, Capability.INSTRUMENT_APP);
        if (shouldInstrument) {
            return Context2.createNativeInstrumented(iosInstrumentedNeedsReRun);
        }

        return Context2.createNativeNonInstrumented(iosInstrumentedNeedsReRun);
    }

    public static boolean isUiAutomation(Map<String, Object> capabilities) {
        String automationName = extractString(capabilities, Capability.AUTOMATION_NAME);
        // A null automation name gives false.
        return "UIAutomation".equalsIgnoreCase(automationName);
    }

    private static boolean isChromeFamilyBrowser(String browser) {
        if (browser == null)
            return false;

        // Case-insensitive match against three names, so "Chrome", "CHROMIUM" and "browser" all
        // count.
        List<String> chromium = Arrays.asList("chrome", "chromium", "browser");
        return chromium.contains(browser.toLowerCase());
    }

    private static boolean isSafariBrowser(String browser) {
        // equalsIgnoreCase returns false for null, so no null check is needed.
        return "safari".equalsIgnoreCase(browser);
    }

    public static Optional<AndroidCapabilities> getAppOptions(Map<String, Object> capabilities) {
        String appPath = extractString(capabilities, Capability.APP);
        boolean shouldInstrument = getFlag(capabilities, Capability.INSTRUMENT_APP);
        boolean fullReset = getFlag(capabilities, Capability.FULL_RESET);
        boolean noReset = getFlag(capabilities, Capability.NO_RESET);
        // A full reset with an app path overrides noReset, so both flags are never passed as true
        // for an installable app.
        if (fullReset && appPath != null) {
            noReset = false;
        }
        // The capability is phrased negatively, so it is inverted here; absent with no default,
        // apps are stopped on reset.
        boolean stopOnReset = !getFlag(capabilities, Capability.DONT_STOP_APP_ON_RESET);
        String appActivity = extractString(capabilities, Capability.APP_ACTIVITY);
        String packageName = extractString(capabilities, Capability.APP_PACKAGE);
        String appVersion = extractString(capabilities, Capability.APP_VERSION);
        boolean autoGrantPermissions = getFlag(capabilities, Capability.AUTO_GRANT_PERMISSIONS);
        String browserName = extractString(capabilities, Capability.BROWSER_NAME);
        if (isChromeFamilyBrowser(browserName)) {
            browserName = "http://";
        } else {
            browserName = null;
        }

        // Without an app path, activity, package or Chrome-family browser, there is nothing to
        // launch, and the result is empty.
        boolean appInformationGiven = (appPath != null || appActivity != null || packageName != null || browserName != null);
        if (!appInformationGiven)
            return Optional.empty();

        final CapabilitiesBuilder builder = new CapabilitiesBuilder()
                .withAppPath(appPath)
                .withToInstrument(shouldInstrument)
                .withFullReset(fullReset)
                .withNoReset(noReset)
                .withBrowserName(browserName)
                .withStopOnReset(stopOnReset)
                .withPackageName(packageName)
                .withActivityName(appActivity)
                .withAppVersion(appVersion)
                .withAutoGrantPermissions(autoGrantPermissions);
        boolean useKeystore = getFlag(capabilities, Capability.USE_KEYSTORE);
        // Keystore details are read only when the flag is set; each of the four strings may be
        // null if neither given nor defaulted.
        if (useKeystore) {
            builder.withKeystore(
                    extractString(capabilities, Capability.KEYSTORE_PATH),
                    extractString(capabilities, Capability.KEYSTORE_PASSWORD),
                    extractString(capabilities, Capability.KEY_ALIAS),
                    extractString(capabilities, Capability.KEY_PASSWORD));
        }
        return Optional.of(builder.buildAndroid());
    }

    /**
     * iOS counterpart of getAppOptions: a bundle id replaces package and activity, Safari replaces
     * the Chrome family, and no keystore or permission settings are read.
     */
    public static Optional<IosCapabilities> getIosAppOptions(Map<String, Object> capabilities) {
        String appPath = extractString(capabilities, Capability.APP);
        boolean fullReset = getFlag(capabilities, Capability.FULL_RESET);
        boolean noReset = getFlag(capabilities, Capability.NO_RESET);
        if (fullReset && appPath != null) {
            noReset = false;
        }
        boolean stopOnReset = !getFlag(capabilities, Capability.DONT_STOP_APP_ON_RESET);
        String bundleId = extractString(capabilities, Capability.BUNDLE_ID);
        String browserName = extractString(capabilities, Capability.BROWSER_NAME);
        if (isSafariBrowser(browserName)) {
            browserName = "http://";
        } else {
            browserName = null;
        }

        // A non-Safari browser name was nulled above, so it alone does not produce options.
        boolean appInformationGiven = appPath != null || bundleId != null || browserName != null;
        if (!appInformationGiven)
            return Optional.empty();

        final IosCapabilities build = new CapabilitiesBuilder()
                .withAppPath(appPath)
                .withToInstrument(getFlag(capabilities, Capability.INSTRUMENT_APP))
                .withFullReset(fullReset)
                .withNoReset(noReset)
                .withBrowserName(browserName)
                .withStopOnReset(stopOnReset)
                .withBundleId(bundleId)
                .withAppVersion(extractString(capabilities, Capability.APP_VERSION))
                .buildIos();

        return Optional.of(build);
    }

    public static String getAutomationName(Map<String, Object> capabilities) {
        return extractString(capabilities, Capability.AUTOMATION_NAME);
    }

    /**
     * Unboxes extractBoolean's result directly rather than going through getFlag.
     */
    public static boolean isNoReset(Map<String, Object> capabilities) {
        return extractBoolean(capabilities, Capability.NO_RESET);
    }

    public static boolean isFullReset(Map<String, Object> capabilities) {
        return extractBoolean(capabilities, Capability.FULL_RESET);
    }

    /**
     * Reads the literal "browserName" key with no default, and matches only "chrome" in any case,
     * so "chromium" gives false here although isChromeFamilyBrowser accepts it.
     */
    public static boolean isChrome(Map<String, Object> capabilities) {
        if (capabilities == null)
            return false;

        return "Chrome".equalsIgnoreCase((String)capabilities.get("browserName"));
    }

}
