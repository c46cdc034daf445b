/*
 * Shared helpers and constants for the minicap client: the process runner and its default timeout,
 * a logger tagged minicap, screen-size parsing, and trimmed shell output from a device control.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.NullSafe;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.concurrent.Duration;

import org.apache.commons.lang.StringUtils;

public abstract class MinicapUtils {
    public static final ProcessRunner SHELL = ProcessRunner.getInstance();
    public static final Duration TIMEOUT = ProcessRunner.defaultTimeout;
    static final String dir = "/data/local/tmp/minicap-devel";

    public static AppLogger logger() {
        return _log;
    }

    public static String parseScreenSize(String output) {
        if (output == null) {
            return null;
        }
        String[] sizes = output.split("x");
        if (sizes.length == 2) {
            // The two parts are swapped, so 1080x1920 becomes 1920x1080. Input that does not split
            // into exactly two parts, such as 1080 or 1x2x3, logs an error and returns null.
            return sizes[1] + 'x' + sizes[0];
        } else {
            logger().errorLazy(() -> "Screen dimension=" + output + " is not of format: WWWxHHH");
            return null;
        }
    }

    static void logStage(String message) {
        logger().debugLazy(() -> "Stage: " + message);
    }

    public static String runShell(AndroidDeviceControl dcontrol, String... command) {
        // StringUtils.trim passes a null result through as null instead of throwing.
        return StringUtils.trim(NullSafe.plain(dcontrol).map(device -> device.runShell(command)).get());
    }

    private static final AppLogger _log = AppLogger.getLogger(MinicapUtils.class).withTag("minicap");
}
