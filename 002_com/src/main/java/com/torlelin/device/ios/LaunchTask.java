/*
 * Wraps one native launch of an app through the debug server as a Callable, so IosAppLauncher can
 * run it on its executor and limit how long it waits. The task reads the launcher's device id and
 * output listener when it is called, and it returns the native result code unchanged.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

final class LaunchTask implements Callable<Integer> {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    private String bundleId, path;
    private boolean debugMode;

    private IosAppLauncher owner;

    //##########################################################################
    // Constructors
    //##########################################################################

    LaunchTask(IosAppLauncher owner, String bundleId, String path, boolean debugMode) {
        this.owner = owner;
        this.bundleId = bundleId;
        this.path = path;
        this.debugMode = debugMode;
    }

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final Integer call() {
        // The boolean debug flag goes to the native call as 1 or 0. The last argument is always 0.
        return ExperideviceLibrary.launch_via_debugserver(bundleId, path, owner.udid, owner.callback,
                                                                 debugMode ? 1 : 0, 0);
    }

}
