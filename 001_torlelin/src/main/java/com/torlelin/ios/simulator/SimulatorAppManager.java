package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Manages Simulator apps.
 */
public interface SimulatorAppManager {

    /**
     * Installs given bundle path on simulator.
     * @param bundlePath A path to an unzipped bundle (i.e .app dir)
     */
    AppInfo installApp(SimulatorDevice simulator, File bundlePath, Map params);

    /**
     * Launches given app on simulator.
     */
    void launchApp(SimulatorDevice simulator, String bundleId, Map params);

    /**
     * Kills given app on simulator.
     */
    void terminateApp(SimulatorDevice simulator, String bundleId, Map params);

    /**
     * list installed apps only on simulator
     */
    List<AppInfo> listInstalledApps(SimulatorDevice simulator, Map params);
}
