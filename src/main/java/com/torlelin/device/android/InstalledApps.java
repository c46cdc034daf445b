/*
 * Detects desktop applications on a Windows host in two independent ways. The first matches
 * display names found under the registry's Uninstall key. The second checks whether each VendorApp
 * folder exists under the Program Files directories named by environment variables.
 */
package com.torlelin.device.android;

import com.torlelin.utils.WindowsRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class InstalledApps {

	/**
	 * Checks whether the given applications is installed in the windows registry.
	 */
	public static boolean isAppInstalled(String... app)
			throws IllegalAccessException, InvocationTargetException {
		// -2147483646 is HKEY_LOCAL_MACHINE
		for (String subKey1 : WindowsRegistry.readStringSubKeys(-2147483646,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\")) {

			// For every Uninstall subkey, its DisplayName is read again for each requested name,
			// and the match must be exact and case-sensitive. With no names given, the result is
			// false.
			for (String element : app) {
				if (element.equals(WindowsRegistry.readString(-2147483646,
						"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subKey1, "DisplayName"))) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public static VendorApp[] getInstalledVendorApps() {
		// Insertion order is kept, and an app found under both base directories is listed only
		// once.
		LinkedHashSet<VendorApp> installed = new LinkedHashSet<VendorApp>();
		String programFiles = System.getenv("ProgramFiles");
		String programFilesparent = System.getenv("ProgramFiles(x86)");
		
		ArrayList<String> basicDirs = new ArrayList<String>();
		// An unset variable is skipped, so with neither variable set the result is an empty array.
		if (programFiles != null)
			basicDirs.add(programFiles);
		if (programFilesparent != null)
			basicDirs.add(programFilesparent);
		
	    for (String baseDir:basicDirs) {
			for (VendorApp ma:VendorApp.values()) {
				if (new File(baseDir+"\\"+ma.getPath()).exists()) {
					installed.add(ma);
				}
			}
	    }
		return installed.toArray(new VendorApp[0]);
	}
}
