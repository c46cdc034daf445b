/*
 * Watches a launched minicap process until it ends, running on a background executor. It replaces
 * the launch acceptor with one that discards and accepts every output, so waits keep returning
 * ACCEPTED while the process lives. When the session reports it is no longer running, the process
 * is terminated. However the loop ends, the session is stopped in finally.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.Callable;

class MinicapMonitor implements Callable<ExecutionResult> {
    final ProcessExecution session;
    final MinicapSession service;
    final ProcessBuilder builder;
    final MinicapLauncher launcher;

    MinicapMonitor(MinicapLauncher launcher, ProcessExecution session, MinicapSession service, ProcessBuilder builder) {
        this.launcher = launcher;
        this.session = session;
        this.service = service;
        this.builder = builder;
    }

    public ExecutionResult runMonitor() {
        ExecutionResult result;
        try {
            session.setAcceptor(result1 -> {
                result1.markDiscarded();
                return true;
            });
            do {
                result = session.waitForResult(Duration.ofSeconds(5), Duration.ofDays(366));
                // Checked after every wait, so a stopped session ends the process within one wait
                // round.
                if (!service.isRunning()) {
                    session.terminate();
                }
            } while (result.getState() == ResultState.ACCEPTED);

            MinicapLauncher.log.debug("Result of ", MinicapLauncher.adb.commandLineOf(builder), " is (@) ", result);
        } finally {
            service.stop();
        }
        return result;
    }

    @Override
    public ExecutionResult call() {
        return runMonitor();
    }
}
