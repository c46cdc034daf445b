/*
 * Kills minicap processes on a device. startKillTask submits a MinicapKillTask to the background
 * executor, naming it after the serial number and passing its first argument as the task's script
 * path. killProcess kills one pid, first with an on-device script run through the shell helper.
 * When that returns no output, it falls back to adb shell kill -9 bounded by the timeout. It logs
 * either case and returns null on success, or the failure otherwise.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("WeakerAccess")
public abstract class ProcessKiller {
    static Future<AtomicReference<Object>> startKillTask(String serial,
                                                         String serialNumber,
                                                         Duration timeout,
                                                         AndroidDeviceControl shell,
                                                         MapWithCollection<String, Pair<Integer, Boolean>> activeMinicaps) {
        return BackgroundExecutor.getInstance()
                                 .submitNamedCallable("ps | grep minicap of #" + serialNumber,
                                                      new MinicapKillTask(activeMinicaps,
                                                                          serialNumber,
                                                                          shell,
                                                                          serial,
                                                                          timeout));
    }

    public static Exception killProcess(String pid, String serialNumber,
                                        Duration timeout,
                                        String stopScriptNameOnDevice,
                                        AndroidDeviceControl shell) {
        Exception killPidOut = null;
        String out = MinicapUtils.runShell(shell,
                                           "sh",
                                           "-f",
                                           "/data/local/tmp/minicap-devel/kill-9.sh",
                                           pid);
        // Any non-null script output counts as success. Only a null output triggers the adb
        // fallback, whose returned exception becomes the result.
        if (out == null) {
            // fall back to killing the process through adb
            ProcessBuilder builder = new ProcessBuilder(MinicapUtils.SHELL.getAdbPath(),
                                                        "-s",
                                                        serialNumber,
                                                        "shell",
                                                        "kill",
                                                        "-9",
                                                        pid);
            killPidOut = MinicapUtils.SHELL.runProcess(builder, timeout);
        }
        if (killPidOut == null) {
            MinicapUtils.logger()
                        .info(() -> "Previously running " + stopScriptNameOnDevice + " process#" + pid + " has been killed on on device " + serialNumber);
        } else {
            MinicapUtils.logger()
                        .error(() -> "Failed to kill process#" + pid + " on device " + serialNumber, killPidOut);
        }
        return killPidOut;
    }
}
