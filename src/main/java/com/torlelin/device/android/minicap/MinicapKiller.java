/*
 * Clears out leftover minicap processes on one device before a new one is launched;
 * MinicapLauncher submits it to a background executor and waits on the returned future. When the
 * PID store has nothing for the device, it runs the pushed psgrep.sh over adb, extracts PIDs from
 * the output and kills each with kill -9. Otherwise it kills the stored PIDs directly. The
 * returned reference reports only the search: the ps output, ResultState.TIMEOUT or the caught
 * exception, and it stays empty on the stored-PID path.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;

class MinicapKiller implements Callable<AtomicReference<Object>> {
    final MapWithCollection<String, Integer> idStore;
    final String binDir;
    final String binName;
    final MinicapLauncher launcher;

    MinicapKiller(MinicapLauncher launcher, MapWithCollection<String, Integer> idStore, String binDir, String binName) {
        this.launcher = launcher;
        this.idStore = idStore;
        this.binDir = binDir;
        this.binName = binName;
    }

    public AtomicReference<Object> killAll() {
        AtomicReference<Object> result = new AtomicReference<>();
        MinicapClientManager.ignore("killMinicaps#1");
        // Try to find previously running minicaps for that device
        // and not terminated properly.
        if (idStore.isEmpty(launcher.deviceId)) {
            // Builds adb -s <id> shell source <dir>/psgrep.sh <dir>/<bin>, seven elements, so
            // psgrep.sh must already have been pushed into binDir.
            List<String> lCmd = new ArrayList<>(7);
            lCmd.add(MinicapLauncher.adb.getAdbPath());
            lCmd.add("-s");
            lCmd.add(launcher.deviceId);
            lCmd.add("shell");
            lCmd.add("source");
            lCmd.add(binDir + "/psgrep.sh");
            lCmd.add(binDir + '/' + binName);
            ProcessBuilder lPb = new ProcessBuilder(lCmd);
            try {
                ProcessExecution session = new ProcessExecution();
                MinicapLauncher.adb.start(lPb, StreamSelection.STDOUT, session);
                final ExecutionResult lResult = session.waitForResult(Duration.ofSeconds(100), launcher.timeout);
                MinicapClientManager.ignore("killMinicaps#2");
                // Only a run whose output finished is parsed, and the contains check skips pattern
                // matching when the binary name never appears in it.
                if (lResult.getState() == ResultState.END_OF_OUTPUT) {
                    String resultAsStr = lResult.result.toString();
                    result.set(resultAsStr);
                    if (resultAsStr.contains(binName)) {
                        Matcher lMatcher = DisplayPattern.GREP_MINICAP.getPattern().matcher(resultAsStr);
                        String pid;
                        // Group 1 of each match is taken as a PID. The loop stops at the first
                        // match in which that group did not participate.
                        while (lMatcher.find() && (pid = lMatcher.group(1)) != null) {
                            MinicapClientManager.ignore("killMinicaps#3");
                            killProcess(pid);
                        }
                    }
                } else if (lResult.getState() == ResultState.TIMEOUT) {
                    MinicapLauncher.log.logWarning(() -> "ps on device " + launcher.deviceId + " has not finished within " + launcher.timeout);
                    result.set(ResultState.TIMEOUT);
                } else {
                    // Any other state carries an exception object in the result; rethrowing it
                    // routes it to the generic catch below, which records it.
                    throw (Exception) lResult.result;
                }
            } catch (final IOException ex) {
                MinicapLauncher.log.logError(() -> "Failed to execute ps on device " + launcher.deviceId, ex);
                result.set(ex);
            } catch (Exception ex) {
                MinicapLauncher.log.logError(() -> "Unknown exception while executing ps on device " + launcher.deviceId, ex);
                result.set(ex);
            }
        } else {
            // Known PIDs are killed one by one. Each kill's outcome is only logged, because the
            // Exception it returns is dropped when the method is used as a Consumer.
            idStore.forEachValue(launcher.deviceId, (Consumer<Integer>) this::killPid);
        }
        MinicapClientManager.ignore("killMinicaps#end");
        return result;
    }

    private Object killPid(int pid) {
        return killProcess(Integer.toString(pid));
    }

    private Object killProcess(String pidStr) {
        // Sends kill -9 through adb shell. runProcess returns null on success or the failure as an
        // Exception, which decides the log message.
        ProcessBuilder lPb = new ProcessBuilder(MinicapLauncher.adb.getAdbPath(), "-s", launcher.deviceId, "shell", "kill", "-9", pidStr);
        final Exception ex = MinicapLauncher.adb.runProcess(lPb, launcher.timeout);
        if (ex == null) {
            MinicapLauncher.log.info(() -> "Previously running minicap process#" + pidStr + " has been killed on on device " + launcher.deviceId);
        } else {
            MinicapLauncher.log.logError(() -> "Failed to kill process#" + pidStr + " on device " + launcher.deviceId, ex);
        }
        MinicapClientManager.ignore("killMinicaps#4");
        return ex;
    }

    @Override
    public AtomicReference<Object> call() {
        return killAll();
    }
}
