/*
 * Detects the BlackBerry USB driver on Windows by looking for BbDevMgr.exe in the Common Files
 * folders.
 */
package com.torlelin.utils;

import java.io.File;

public class BlackBerryDriverDetector {

    /**
     * Cached result; null means the check has not run yet.
     */
    private static Boolean driverInstalled = null;

    public static boolean isDriverInstalled() {
        // Only a positive result short-circuits, so a cached false is rechecked on every call and
        // a later install is noticed.
        if (driverInstalled != null && driverInstalled == true) {
            return driverInstalled;
        }

        // PROGRAMW6432 and PROGRAMFILES cover both Program Files roots. If a variable is unset,
        // its path begins with "null" and does not exist.
        String programFiles = System.getenv("PROGRAMW6432");
        String programFilesX86 = System.getenv("PROGRAMFILES");
        File f = new File(programFilesX86 + "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        File f2 = new File(programFiles + "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        if (f.exists() || f2.exists()) {
            driverInstalled = true;
            return driverInstalled;
        }

        // Hard-coded C: paths act as a fallback when the environment lookup finds nothing.
        f = new File("C:\\Program Files\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        f2 = new File("C:\\Program Files (x86)\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");

        if (f.exists() || f2.exists()) {
            driverInstalled = true;
            return driverInstalled;
        }

        driverInstalled = false;
        return driverInstalled;
    }
}
