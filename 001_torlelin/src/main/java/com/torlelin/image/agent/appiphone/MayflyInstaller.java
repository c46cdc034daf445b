/*
 * Installs the Mayfly ipa from a fixed relative path onto an iOS device and launches it by bundle
 * id, remembering per serial which devices it has already installed to.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.IosApplicationManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * Use me to install and launch Mayfly. Make sure the ipa is known under ./bin/native/Mayfly.ipa!
 */
public class MayflyInstaller {
    private static Map<String, Boolean> installedApps = new HashMap<String, Boolean>();

    public static void installAndLaunch(String deviceSerial) {
        installIfMissing(deviceSerial);
        IosApplicationManager.launchApplication("com.torlelin.Mayfly", deviceSerial);
    }

    public static void installIfMissing(String deviceSerial) {
        File f = new File("./bin/native/Mayfly.ipa");

        if (!Boolean.TRUE.equals(installedApps.get(deviceSerial))) {
            IosApplicationManager.installApplication(f.getAbsolutePath(), deviceSerial);
            // Set only after installApplication returns, so a thrown exception leaves the serial
            // unmarked and the next call retries.
            installedApps.put(deviceSerial, true);
        }
    }
}
