/*
 * Shared constants: property keys for license settings, the names of two Windows program-files
 * environment variables, two fixed port numbers, and the APK file extension and directory name.
 */
package com.torlelin.config;

public class Settings {

    public static final String REMOTE_LICENSE_MANAGER_KEY = "remote.license.manager";
    public static final String USE_FLOATING_LICENSE_KEY = "use.floating.license";
    public static final String LICENSE_TYPE_KEY = "license.type";
    public static final String PROGRAM_W6432_ENV = "PROGRAMW6432";
    public static final String PROGRAM_FILES_ENV = "PROGRAMFILES";
    public static final int AGENT_PORT = 8889;
    public static final int SECONDARY_PORT = 4723;
    public static final String APK_EXTENSION = "apk";
    public static final String ORIGINAL_APKS_DIR = "original-apks";
}
