/*
 * Installs the bundled Mayfly package for a bundle id unless a static map already records it, then
 * always launches it with that bundle id; the .ipa path is relative to the working directory.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.IosUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MayflyInstaller {
	private static Map<String, Boolean> installedBundles = new HashMap<String, Boolean>();
	public static final String MAYFLY_BUNDLE_ID = "com.torlelin.Mayfly";
	
	public static void installAndLaunch(String bundleId) {
		installIfNeeded(bundleId);
		IosUtils.launchApplication(MAYFLY_BUNDLE_ID, bundleId);
	}
	
	public static void installIfNeeded(String bundleId) {
		File f = new File("./bin/native/Mayfly.ipa");
		if (!Boolean.TRUE.equals(installedBundles.get(bundleId))) {
			IosUtils.installApplication(f.getAbsolutePath(), bundleId);
			installedBundles.put(bundleId, true);
		}
	}

}
