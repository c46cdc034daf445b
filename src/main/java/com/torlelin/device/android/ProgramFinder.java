/*
 * Looks for installed software on Windows. isInstalled reads the DisplayName of each uninstall
 * entry in the registry and returns true at the first exact match with a given name. findPrograms
 * checks each VendorApp path below the ProgramFiles and ProgramFiles(x86) folders; the set keeps
 * each app once, in order of first discovery.
 */
package com.torlelin.device.android;

import com.torlelin.utils.WindowsRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ProgramFinder {

    public static boolean isInstalled(String... programNames) throws IllegalAccessException, InvocationTargetException {
        // -2147483646 is HKEY_LOCAL_MACHINE
        for (String regSubKeyName : WindowsRegistry.readStringSubKeys(-2147483646, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\")) {
            // With no names given the loops find nothing and false is returned.
            for (String pName : programNames) {
                if (pName.equals(WindowsRegistry.readString(-2147483646,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + regSubKeyName, "DisplayName"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static VendorApp[] findPrograms() {
        LinkedHashSet<VendorApp> subProgramsFound = new LinkedHashSet<>();

        String systemDriveLoc = System.getenv("ProgramFiles");
        String systemDriveLocX86 = System.getenv("ProgramFiles(x86)");

        ArrayList<String> systemDriveLocs = new ArrayList<>();
        // An unset variable, as outside Windows, skips that folder; with neither set, an empty
        // array is returned.
        if (systemDriveLoc != null) systemDriveLocs.add(systemDriveLoc);
        if (systemDriveLocX86 != null) systemDriveLocs.add(systemDriveLocX86);

        for (String sysLoc : systemDriveLocs) {
            for (VendorApp proper : VendorApp.values()) {
                if (new File(sysLoc + "\\" + proper.getPath()).exists()) subProgramsFound.add(proper);
            }
        }

        return subProgramsFound.toArray(new VendorApp[0]);
    }


}
