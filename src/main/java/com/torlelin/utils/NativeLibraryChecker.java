/*
 * Sets jna.library.path to bundled native folders under the working directory when it is unset or
 * empty. It then logs that path with the classpath, java.library.path, Java home and the
 * platform's library search variable.
 */
package com.torlelin.utils;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeLibraryChecker {

    private static Logger _log = LoggerFactory.getLogger(NativeLibraryChecker.class);

    public static void check() {
        String isPresent = System.getProperty("jna.library.path");
        if (isPresent == null || isPresent.isEmpty()) {
            String working = System.getProperty("user.dir");
            File userDir = new File(working);
            String jnaLibraryPath;
            if (SystemUtils.IS_OS_MAC_OSX) {
                jnaLibraryPath = userDir.getAbsolutePath() + "/bin/native/darwin/";
            } else {
                jnaLibraryPath = userDir.getAbsolutePath() + "\\bin\\native\\win32-x86\\";
            }

            // Joins two entries with the platform path separator; for example, user.dir C:\app
            // gives C:\app\bin\native\win32-x86\;C:\app/bin/ocr/lib/.
            System.setProperty("jna.library.path", jnaLibraryPath + File.pathSeparator +
                    userDir.getAbsolutePath()+ "/bin/ocr/lib/");
            isPresent = System.getProperty("jna.library.path");

        }

        // Replacing ';' puts each Windows entry on its own log line; a macOS ':'-separated value
        // stays on one line.
        _log.info("jna.library.path is set to "  + isPresent.replaceAll(";", "\n\t"));
        _log.info("classpath is  " +  System.getProperty("java.class.path") );
        _log.info("java.library.path is  " + System.getProperty("java.library.path") );
        _log.info("java.home is  " +  System.getProperty("java.home") );
        if (SystemUtils.IS_OS_MAC_OSX) {
            _log.info("DYLD_LIBRARY_PATH is  " + System.getenv("DYLD_LIBRARY_PATH") );
        } else {
            _log.info("PATH is  " + System.getenv("PATH") );
        }

    }
}
