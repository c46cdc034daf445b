/*
 * Kills minicap processes on one device and reports the outcome through an AtomicReference. When
 * the manager has no pending starts for the serial, it runs a grep script over adb shell, parses
 * pids from the output and kills each one. Otherwise it kills the recorded pids and drops each one
 * whose kill succeeded. The reference ends up holding the ps output, TIMEOUT, an exception, or
 * null.
 */
package com.torlelin.device.android.minicap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;

class MinicapKiller implements Callable {

    final MinicapServiceImpl manager;

    final String serial;

    final String binaryName;

    final Duration timeout;

    MinicapKiller(MinicapServiceImpl manager, String serial, String binaryName, Duration timeout) {
        this.manager = manager;
        this.serial = serial;
        this.binaryName = binaryName;
        this.timeout = timeout;
    }

    /**
     * The result stays null only when every recorded pid was killed without error.
     */
    public AtomicReference<Object> killAll() {
        final AtomicReference<Object> objectHook = new AtomicReference<>();
        MinicapServiceImpl.logStage("killMinicaps#1");
        if (this.manager.pendingStarts.isEmpty(this.serial)) {
            // No known pids for this device: look up running minicap processes on the device
            final List<String> arguments = new ArrayList<>(7);
            arguments.add(MinicapServiceImpl.adb.getAdbPath());
            arguments.add("-s");
            arguments.add(this.serial);
            arguments.add("shell");
            arguments.add("source");
            arguments.add("/data/local/tmp/minicap-devel/psgrep.sh");
            arguments.add("/data/local/tmp/minicap-devel/" + this.binaryName);
            final ProcessBuilder commandBuilder = new ProcessBuilder(arguments);
            try {
                final ProcessExecution binder = new ProcessExecution();
                MinicapServiceImpl.adb.executeAsync(commandBuilder, StreamSelection.STDOUT, binder);
                final ExecutionResult resultHolder = binder.waitForResult(Duration.ofMillis(100L), this.timeout);
                MinicapServiceImpl.logStage("killMinicaps#2");
                // Only finished output is parsed; a timeout is logged and recorded, and any other
                // state is treated as carrying an exception.
                if (resultHolder.getState() == ResultState.END_OF_OUTPUT) {
                    final String output = resultHolder.result.toString();
                    // The output is stored first, so the compareAndSet in killProcess cannot
                    // replace it, and kill failures in this branch are not recorded in the hook.
                    objectHook.set(output);
                    if (output.contains(this.binaryName)) {
                        final Pattern pidPattern = DisplaySizePattern.GREP_MINICAP.getPattern();
                        final Matcher pidMatcher = pidPattern.matcher(output);
                        String pid;
                        // Stops at the first match whose group 1 is absent, even if later matches
                        // exist.
                        while (pidMatcher.find() && (pid = pidMatcher.group(1)) != null) {
                            MinicapServiceImpl.logStage("killMinicaps#3");
                            this.killProcess(pid, objectHook);
                        }
                    }
                } else if (resultHolder.getState() == ResultState.TIMEOUT) {
                    MinicapServiceImpl.log.warn(()->
                        "ps on device " + this.serial + " has not finished within " + this.timeout);
                    objectHook.set(ResultState.TIMEOUT);
                } else {
                    // Rethrown to the catch below, which logs and stores it; a result that is not
                    // an Exception fails the cast and lands there too.
                    throw (Exception) resultHolder.result;
                }
            } catch (IOException e) {
                MinicapServiceImpl.log.error(()->
                    "Failed to execute ps on device " + this.serial, e);
                objectHook.set(e);
            } catch (Exception e1) {
                MinicapServiceImpl.log.error(()->
                    "Unknown exception while executing ps on device " + this.serial, e1);
                objectHook.set(e1);
            }
        } else {
            for (Pair pid : this.manager.pendingStarts.getValuesOf(this.serial)) {
                Object result = this.killPid((Integer) pid.getKey(), objectHook);
                // A null result means the kill succeeded, so only then is the pending entry
                // removed; failed pids stay recorded.
                if (result == null) {
                    this.manager.pendingStarts.remove(this.serial, pid);
                }
            }
        }
        MinicapServiceImpl.logStage("killMinicaps#end");
        return objectHook;
    }

    private Object killPid(final int pid, final AtomicReference<Object> objectHook) {
        return this.killProcess(Integer.toString(pid), objectHook);
    }

    private Object killProcess(String pid, final AtomicReference<Object> objectHook) {
        final Exception result = this.manager.killProcess(pid, this.serial, this.timeout, "minicap");
        // compareAndSet keeps only the first error; later ones are returned but not stored.
        if (objectHook != null && result != null) {
            objectHook.compareAndSet(null, result);
        }
        MinicapServiceImpl.logStage("killMinicaps#4");
        return result;
    }

    /**
     * Lets the kill run as a Callable, for example on an executor.
     */
    @Override
    public Object call() {
        return this.killAll();
    }

}
