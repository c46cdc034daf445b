/*
 * Abstract holder with an adb file under user.dir/bin, a logger handler and a static instance
 * field; none of them is read here.
 */
package com.torlelin.utils;

import com.torlelin.logging.AppLogger;

import java.io.File;

public abstract class AdbContext {
    private final File adbFile = new File(new File(System.getProperty("user.dir"), "bin"), "adb");
    private AppLogger handler = null;
    private static AdbContext instance = null;

}
