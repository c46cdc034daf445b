/*
 * Holds the facts about one installed app that the launcher and install code use to find, match
 * and start it: bundle id, install path, debug flag, version, display names, executable name and
 * URL schemes.
 */
package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.Collection;

public final class ApplicationInfo {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    public String bundleId, path;

    /**
     * Passed by IosAppLauncher through launchWithRetries to LaunchTask as the native launch's
     * debug flag.
     */
    boolean debug;

    private String version;

    public String bundleName, appName;

    /**
     * IosAppLauncher joins this to path to match running processes. HidSupportSession compares it
     * with the agent's executable name to find copies to uninstall.
     */
    String executableName;

    Collection<String> urlSchemes;

    //##########################################################################
    // Constructors
    //##########################################################################

    public ApplicationInfo(String bundleId, String path, boolean debug, String version, Collection<String> urlSchemes,
                           String bundleName, String appName, String executableName) {
        this.bundleId = bundleId;
        this.path = path;
        this.debug = debug;
        this.version = version;
        this.bundleName = bundleName;
        this.appName = appName;
        this.executableName = executableName;
        // The schemes are copied into a new ArrayList, so later changes to the caller's collection
        // do not show here. A null collection throws NullPointerException at this point.
        this.urlSchemes = new ArrayList<>(urlSchemes);
    }

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final String toString() {
        // Only bundleId, path, debug and version appear in the text. The names, executable and URL
        // schemes are left out.
        return new StringBuilder("{").append("bundleId='").append(bundleId).append('\'').
                append(", path='").append(path).append('\'').append(", debug=").append(debug).
                append(", version='").append(version).append('\'').append('}').toString();
    }

}
