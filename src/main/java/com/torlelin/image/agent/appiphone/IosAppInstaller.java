/*
 * Installs a bundled package on a device once per bundle id for the life of the JVM. Every call
 * then launches a fixed application id on that device.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.IosDeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class IosAppInstaller {
	
    private static Map<String, Boolean> installedBundles = new HashMap<String, Boolean>();
    
	public static void installAndLaunchApp(String bundleId) {
		String appToInstall = "Mayfly.ipa";
		// The path is resolved against the process working directory.
		File tmpIpa = new File("./bin/native/" + appToInstall);
		if (!Boolean.TRUE.equals(installedBundles.get(bundleId))) {
	        IosDeviceUtils.installApplication(tmpIpa.getAbsolutePath(), bundleId);		
	        // This is reached only if installApplication returns, so an exception leaves the
	        // install to be tried again on the next call.
	        installedBundles.put(bundleId, true);
		}
		IosDeviceUtils.launchApplication("com.torlelin.Mayfly", bundleId);
	}

}
