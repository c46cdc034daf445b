/*
 * Runs a uiautomator command through a ShellRunner on its own thread and waits for all of its
 * output. The public failed flag is set when the output contains a NullPointerException text or
 * when the run throws. Two exceptions are spared: an InternalException with cause id STOP_BY_USER,
 * and any exception whose cause is a SocketTimeoutException. terminate, called from another
 * thread, destroys the started process through the volatile runResult field, which stays null
 * until startShellRunner returns.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiAutomatorRunner extends Thread {
    private static final String NULL_POINTER_MARKER = "NullPointerException";
    private static Logger _log = LoggerFactory.getLogger(UiAutomatorRunner.class);
    private final ShellRunner shellRunner;
    private ArrayList<String> command;
    public boolean failed = false;
    private volatile CommandLineRunResult runResult;

    public UiAutomatorRunner(ShellRunner shellRunner,ArrayList<String> command) {
        this.command = command;
        this.shellRunner = shellRunner;
    }

    public void terminate() {

        if(runResult != null) {
            _log.debug("terminating uiautomator launcher");
            ProcessRunner.destroyProcess(runResult.process);
        }
    }

    @Override
    public void run() {
        try {
            StringBuilder ret = new StringBuilder();
            for (String arg : command) {
                ret.append(arg);
                ret.append(" ");
            }
            _log.info("Execute: " + ret.toString());
            _log.info("uiautomatorDebug: try to run uiautomator adb command" + command);
            runResult = shellRunner.startShellRunner(command.toArray(new String[0]));
            if(runResult != null && runResult.output!=null) {
                // Blocks until the background read of the whole output finishes.
                String outputAsString = runResult.output.get();
                if (outputAsString != null  && outputAsString.contains(NULL_POINTER_MARKER)) {
                    _log.error("Failed to run uiautomator: ");
                    _log.error(outputAsString);
                    failed = true;
                }
                _log.trace("Result of running uiautomator: " + outputAsString);
            }
        } catch (InternalException e) {
            // A stop requested by the user is not treated as a failure.
            if (!e.getCauseId().equals("STOP_BY_USER")) {
                _log.error("could not start ui automation" + e.getMessage(),e);
                failed = true;
            }
        } catch (Exception e) {
            // Only a direct cause of SocketTimeoutException counts as a timeout and is logged as a
            // warning; every other exception marks the run failed.
            if (e.getCause() instanceof SocketTimeoutException) {
                _log.warn("automator launcher was  timed-out: " + e.getMessage());
            } else {
                _log.error("could not start ui automation" + e.getMessage(),e);
                failed = true;
            }
        }
    }
}
