/*
 * Wraps one native debugserver launch so AppLauncher can run it on its executor with a time limit;
 * the Integer result is the native return code, where 0 means success.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

class LaunchTask implements Callable<Integer> {

    final AppLauncher launcher;
    final String bundleId;
    final String appPath;
    final boolean debug;

    LaunchTask(AppLauncher launcher, String bundleId, String appPath, boolean debug) {
        this.launcher = launcher;
        this.bundleId = bundleId;
        this.appPath = appPath;
        this.debug = debug;
    }

    @Override
    public Integer call() {
        // The debug flag is passed to the native call as 1 or 0.
        return ExperideviceLibrary.launch_via_debugserver(bundleId, appPath, launcher.deviceId, launcher.launchCallback, debug ? 1 : 0, 0);
    }

}
