/*
 * Finds and kills minicap processes on one device as a background Callable, reporting through an
 * AtomicReference. When no process ids are tracked for the serial, it lists matching processes
 * with a ps script on the device. If that run fails, it runs the same script through adb with a
 * polled wait. It then kills every pid parsed from the listing. Otherwise it kills each tracked
 * pid instead. The reference ends up holding the listing text, ResultState.TIMEOUT, an exception,
 * or null.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

final class MinicapKillTask implements Callable {
    final MapWithCollection collection;
    final String serialNumber;
    final AndroidDeviceControl shell;
    final String killMinicapsScriptPath;
    final Duration timeout;

    MinicapKillTask(MapWithCollection activeMinicaps,
                    String serialNumber,
                    AndroidDeviceControl shell,
                    String killMinicapsScriptPath,
                    Duration timeout) {
        this.collection = activeMinicaps;
        this.serialNumber = serialNumber;
        this.shell = shell;
        this.killMinicapsScriptPath = killMinicapsScriptPath;
        this.timeout = timeout;
    }

    /**
     * Result slot; it stays null unless a listing, a timeout or an error is recorded.
     */
    public AtomicReference<Object> killMinicaps() {
        AtomicReference<Object> out = new AtomicReference<>();
        MinicapUtils.logStage("killMinicaps#1");
        if (collection.isEmpty(serialNumber)) {
            // A null return from the shell helper switches to the adb process path below.
            String psOut = MinicapUtils.runShell(shell,
                                                 "sh",
                                                 "-f",
                                                 "/data/local/tmp/minicap-devel/psgrep.sh",
                                                 "/data/local/tmp/minicap-devel/" + killMinicapsScriptPath);
            if (psOut == null) {
                List<String> cmd = new ArrayList<>(7);
                cmd.add(MinicapUtils.SHELL.getAdbPath());
                cmd.add("-s");
                cmd.add(serialNumber);
                cmd.add("shell");
                cmd.add("source");
                cmd.add("/data/local/tmp/minicap-devel/psgrep.sh");
                cmd.add("/data/local/tmp/minicap-devel/" + killMinicapsScriptPath);
                ProcessBuilder builder = new ProcessBuilder(cmd);
                try {
                    ProcessExecution execution = new ProcessExecution();
                    MinicapUtils.SHELL.startWithOutput(builder, StreamSelection.STDOUT, execution);
                    // Polls every 100 ms until the output ends or the configured timeout passes.
                    ExecutionResult execRes = execution.waitForResult(Duration.ms(100L), timeout);
                    MinicapUtils.logStage("killMinicaps#2");
                    if (execRes.getState() == ResultState.END_OF_OUTPUT) {
                        parsePsOutput(out, execRes.result.toString());
                    } else if (execRes.getState() == ResultState.TIMEOUT) {
                        MinicapUtils.logger().warn(() -> "ps on device " + serialNumber + " has not finished within " + timeout);
                        out.set(ResultState.TIMEOUT);
                    } else {
                        //noinspection ThrowableResultOfMethodCallIgnored
                        throw (Exception) execRes.result;
                    }
                } catch (IOException e) {
                    MinicapUtils.logger().error(() -> "Failed to execute ps on device " + serialNumber,
                                                e);
                    out.set(e);
                } catch (Exception e) {
                    // Also reached for any other result state: its result object is rethrown as an
                    // exception, then logged here and stored in the reference.
                    MinicapUtils.logger().error(() -> "Unknown exception while executing ps on device " + serialNumber,
                                                e);
                    out.set(e);
                }
            } else {
                parsePsOutput(out, psOut);
            }
        } else {
            // Each tracked pair holds a pid as its key. A pair is removed only when its kill
            // returned no exception, so pids that failed to die stay tracked for a later attempt.
            for (Pair<Integer, Boolean> pair : (Collection<Pair<Integer, Boolean>>) collection.getValuesOf(
                    serialNumber)) {
                if (killPid(pair.getKey(), out) == null) {
                    collection.remove(serialNumber, pair);
                }
            }
        }
        MinicapUtils.logStage("killMinicaps#end");
        return out;
    }

    private void parsePsOutput(AtomicReference<Object> toReport, String psOut) {
        // The raw listing is stored first. compareAndSet in killPidString writes only into an
        // empty slot, so a later kill failure does not replace the listing.
        toReport.set(psOut);
        // Pids are scanned for only when the listing mentions the script path. Each match's first
        // group is taken as a pid, and the loop stops at the first missing match or group.
        if (psOut.contains(killMinicapsScriptPath)) {
            Matcher matcher = MinicapPattern.GREP_MINICAP.getPattern().matcher(psOut);
            for (String pid; matcher.find() && (pid = matcher.group(1)) != null; ) {
                MinicapUtils.logStage("killMinicaps#3");
                killPidString(pid, toReport);
            }
        }
    }

    private Object killPid(int pid, AtomicReference<Object> out) {
        return killPidString(Integer.toString(pid), out);
    }

    private Object killPidString(String pid, AtomicReference<Object> out) {
        Exception e = ProcessKiller.killProcess(pid,
                                                serialNumber,
                                                timeout,
                                                "minicap",
                                                shell);
        // Records only the first failure, and only when a result slot was given and nothing is
        // stored yet. The exception is also returned, so callers can act on each pid.
        if (out != null && e != null) {
            out.compareAndSet(null, e);
        }
        MinicapUtils.logStage("killMinicaps#4");
        return e;
    }

    @Override
    public Object call() {
        return killMinicaps();
    }
}
