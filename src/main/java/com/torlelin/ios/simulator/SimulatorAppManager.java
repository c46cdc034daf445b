package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppListParser;
import com.torlelin.image.agent.InternalException;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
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

    /**
     * The app of the .app folder at that path, as its Info.plist tells.
     */
    static AppInfo getAppInfo(String appPath) {
        return getAppInfoFromDirectory(new File(appPath));
    }

    /**
     * The app of the .app folder, as its Info.plist tells; InternalException when that can't be
     * read.
     */
    static AppInfo getAppInfoFromDirectory(File appDir) {
        File infoPlist = new File(appDir, "Info.plist");
        try {
            NSDictionary info = (NSDictionary) PropertyListParser.parse(infoPlist);
            info.put("Path", appDir.getAbsolutePath());
            List<AppInfo> result = new ArrayList<>();
            AppListParser.parseAppInfo(result, info);
            return result.get(0);
        } catch (Exception e) {
            throw new InternalException(e, "Cannot read " + infoPlist, "INTERNAL_ERROR");
        }
    }
}
