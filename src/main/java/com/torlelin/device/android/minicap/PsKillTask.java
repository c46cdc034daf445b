/*
 * Finds and kills leftover minicap processes on one device, run as a Callable through
 * submitPsGrep. With no pending kills for the device, it runs the psgrep helper script via the
 * device's shell. If that yields null, it falls back to an adb shell call collected under the
 * task's time limit. Either way, it kills each process id that ShellPattern.GREP_MINICAP finds in
 * the output. With pending kills, it kills those ids instead and drops each one that succeeded.
 * The returned reference holds the ps output, TIMEOUT, or the first error.
 */
package com.torlelin.device.android.minicap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import com.torlelin.device.android.ShellExecutor;
import com.torlelin.utils.CollectResult;
import com.torlelin.utils.OutputCollector;
import com.torlelin.utils.concurrent.TimeLimit;
import org.apache.commons.lang3.tuple.Pair;

import static com.torlelin.device.android.minicap.MinicapRegistry.LOG;
import static com.torlelin.device.android.minicap.MinicapRegistry.commandRunner;
import static com.torlelin.device.android.minicap.MinicapRegistry.logStage;
import static com.torlelin.device.android.minicap.MinicapRegistry.runShell;
import static com.torlelin.utils.OutputChannel.STDOUT;
import static com.torlelin.utils.OutputStatus.END_OF_OUTPUT;
import static com.torlelin.utils.OutputStatus.TIMEOUT;

class PsKillTask implements Callable<AtomicReference<Object>> {

    final String deviceId;
    final ShellExecutor provider;
    final String grepName;
    /**
     * Limits both the adb ps run and each kill.
     */
    final TimeLimit runner;
    final MinicapRegistry owner;

    PsKillTask(MinicapRegistry owner, final String deviceId, final ShellExecutor provider, String grepName, final TimeLimit runner) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.provider = provider;
        this.grepName = grepName;
        this.runner = runner;
    }

    public AtomicReference<Object> runPs() {
        final AtomicReference<Object> resultRef = new AtomicReference<>();
        logStage("killMinicaps#1");
        if (owner.pendingKills.isEmpty(deviceId)) {
            final String psOutput = runShell(provider, "sh", "-f", "/data/local/tmp/minicap-devel/psgrep.sh",
                    "/data/local/tmp/minicap-devel/" + grepName);
            // A null result from the helper script triggers the adb fallback; any non-null output
            // is parsed directly.
            if (psOutput == null) {
                final List<String> params = new ArrayList<>(7);
                params.add(commandRunner.adbPath());
                params.add("-s");
                params.add(deviceId);
                params.add("shell");
                params.add("source");
                params.add("/data/local/tmp/minicap-devel/psgrep.sh");
                params.add("/data/local/tmp/minicap-devel/" + grepName);
                final ProcessBuilder pb = new ProcessBuilder(params);
                CollectResult result;
                try {
                    OutputCollector collector = new OutputCollector();
                    commandRunner.executeTo(pb, STDOUT, collector);
                    result = collector.collect(TimeLimit.of(100L), runner);
                    logStage("killMinicaps#2");
                    // Complete output is parsed and a timeout stores TIMEOUT; any other status is
                    // rethrown below.
                    if (result.status() == END_OF_OUTPUT) {
                        parsePsOutput(resultRef, result.result.toString());
                    } else if (result.status() == TIMEOUT) {
                        LOG.warn(() -> "ps on device " + deviceId + " has not finished within " + runner);
                        resultRef.set(TIMEOUT);
                    } else {
                        // Any other status carries an exception in result; it is thrown here so
                        // the generic catch logs and stores it.
                        throw (Exception) result.result;
                    }
                } catch (IOException ie) {
                    LOG.error(() -> "Failed to execute ps on device " + deviceId, ie);
                    resultRef.set(ie);
                } catch (Exception e) {
                    LOG.error(() -> "Unknown exception while executing ps on device " + deviceId, e);
                    resultRef.set(e);
                }
            } else {
                parsePsOutput(resultRef, psOutput);
            }
        } else {
            // Pending ids come from removeClient; a successful kill returns null and removes that
            // pair, so it is not retried.
            for (final Pair<Integer, Boolean> pair : owner.pendingKills.getValuesOf(deviceId)) {
                if (killPid(pair.getKey(), resultRef) == null) {
                    owner.pendingKills.remove(deviceId, pair);
                }
            }
        }
        logStage("killMinicaps#end");
        return resultRef;
    }

    private void parsePsOutput(final AtomicReference<Object> resultRef, final String psOutput) {
        // The output is stored before any kill, so compareAndSet in killByName cannot overwrite it
        // with a later kill error.
        resultRef.set(psOutput);
        // Output without grepName skips the regex scan.
        if (!psOutput.contains(grepName)) {
            return;
        }
        final Matcher matcher = ShellPattern.GREP_MINICAP.getPattern().matcher(psOutput);
        String pid;
        while (matcher.find()) {
            // A match without a first group ends the scan rather than skipping to the next match.
            if ((pid = matcher.group(1)) == null) {
                break;
            }
            logStage("killMinicaps#3");
            killByName(pid, resultRef);
        }
    }

    private Object killPid(int pid, AtomicReference<Object> resultRef) {
        return killByName(Integer.toString(pid), resultRef);
    }

    private Object killByName(String pid, AtomicReference<Object> resultRef) {
        // "minicap" is passed as the name, which killProcess uses only in its log message.
        Object result = owner.killProcess(pid, deviceId, runner, "minicap", provider);
        if (resultRef != null && result != null) {
            // Records only the first error, and only if nothing was stored before.
            resultRef.compareAndSet(null, result);
        }
        logStage("killMinicaps#4");
        return result;
    }

    @Override
    public AtomicReference<Object> call() {
        return runPs();
    }

}
