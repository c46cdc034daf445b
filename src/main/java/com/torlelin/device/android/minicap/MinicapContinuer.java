/*
 * Watches the minicap process after the launcher has seen it start. It replaces the acceptor with
 * one that discards each output chunk and accepts it, then waits in rounds of five seconds, with a
 * limit of 366 days, while the result stays ACCEPTED. Once the client is no longer running, the
 * process is terminated, so the next wait ends with another state. The final result is logged, and
 * the client is always told to stop, even after an exception.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.Callable;

class MinicapContinuer implements Callable<ExecutionResult> {
    final ProcessExecution capture;
    final MinicapClient client;
    final ProcessBuilder builder;
    final MinicapLauncher launcher;

    MinicapContinuer(final MinicapLauncher launcher, final ProcessExecution processCapture, final MinicapClient client, final ProcessBuilder psb) {
        this.launcher = launcher;
        this.capture = processCapture;
        this.client = client;
        this.builder = psb;
    }

    public ExecutionResult monitor() {
        ExecutionResult log2;

        try {
            capture.setAcceptor((out) -> {
                out.markDiscarded();
                return true;
            });

            do {
                log2 = capture.waitForResult(Duration.ofSeconds(5), Duration.ofDays(366));

                if (!client.isRunning()) {
                    capture.terminate();
                }
            } while (log2.getState() == ResultState.ACCEPTED);

            MinicapLauncher.log.debug("Result of ", ProcessRunner.commandLineOf(builder), " is (@) ", log2);
        } finally {
            // In finally, so the client stops even if waiting throws.
            client.scheduleStop();
        }

        return log2;
    }

    @Override
    public ExecutionResult call() {
        return monitor();
    }
}
