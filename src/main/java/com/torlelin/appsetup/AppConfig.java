/*
 * Holds process-wide settings as public static fields: run-mode flags, executable file names, a
 * macOS stub path, an exit code and a license key, with none of them guarded for concurrent
 * access. A few static methods derive mode text or booleans from these fields. getModeText and
 * isInstrumentedMode both read isTmOnly and isLoadTest, and getVersion asks the LicenseManager4
 * singleton on each call.
 */
package com.torlelin.appsetup;

import com.torlelin.config.AgentFlags;
import com.torlelin.licenseutil.LicenseManager4;
import com.torlelin.utils.MessageBundle;

public class AppConfig {

    /**
     * Unlike isTestBuild, this is not final, so it can be reassigned at run time.
     */
    public static boolean isDevBuild = false;
    /**
     * When set, getModeText returns an empty string unless tm-only or load-test mode is on.
     */
    public static boolean silk = false;
    public static String pname = "SeeTest";

    public static String seeTestManualExe = "SeeTestManual.exe";
    public static String silkMobileExe = "silkmobile.exe";
    public static String appiumStudioExe = "AppiumStudio.exe";
    public static String appiumStudioEnterpriseExe = "AppiumStudioEnterprise.exe";
    public static String studioExe = "studio.exe";
    public static String studioAdminExe = "studioAdmin.exe";

    public static String macAppStubPath = "/Contents/MacOS/JavaApplicationStub";

    /**
     * Starts null, so a reader must check for null before unboxing it.
     */
    public static Integer exitCode = null;

    /**
     * Always false, because isTestBuild is a compile-time constant false.
     */
    public static boolean isDisabled() {
        return isTestBuild;
    }

    /**
     * The checks run in order, so tm-only wins over load test. Automation mode or silk gives an
     * empty string.
     */
    public static String getModeText() {
        if (isTmOnly)
            return MessageBundle.getString("tmOnly.text");
        else if (isLoadTest)
            return MessageBundle.getString("tmLoad.text");
        else if (!AgentFlags.uftAddon && !silk)
            return MessageBundle.getString("tmAutomation.text");
        else
            return "";
    }

    public static String getVersion() {
        return LicenseManager4.getInstance().getVersion();
    }

    public static final boolean isTestBuild = false;

    public static boolean isCloudMode = false;
    public static boolean isReplayMode = false;
    public static boolean isRecording = false;
    public static boolean isLocalRun = false;
    public static boolean isHeadless = false;
    public static boolean isLoadTest = false;
    public static boolean isManualMode = false;
    public static boolean isAutomationMode = false;

    public static boolean useApplicationManager = false;
    public static boolean isUpdateAvailable = false;
    public static boolean isOffline = false;
    /**
     * The only boolean flag here that starts as true.
     */
    public static boolean isEnabled = true;
    public static boolean isVerbose = false;
    public static boolean isTmOnly = false;
    public static boolean isLicenseChecked = false;
    public static boolean unlockOnStart = false;
    public static boolean useIdentifiers = false;
    public static boolean deleteCapturedScreens = false;
    public static boolean useDefaultSupportDir = false;

    public static boolean isUnlockOnStart() {
        return unlockOnStart;
    }

    public static boolean isAutomationModeEnabled() {
        // Reads AgentFlags.uftAddon, not the isAutomationMode field, so the two values can differ.
        return AgentFlags.uftAddon;
    }

    /**
     * True unless tm-only or load-test mode is set. Automation mode has no effect here.
     */
    public static boolean isInstrumentedMode() {
        return !isTmOnly && !isLoadTest;
    }

    /**
     * Stays null until some code assigns a key.
     */
    public static String licenseKey = null;
}
