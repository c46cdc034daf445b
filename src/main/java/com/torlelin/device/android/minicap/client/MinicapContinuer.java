/*
 * Follows a started minicap process from a background task until it stops being accepted, then
 * stops the client.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.Callable;

class MinicapContinuer implements Callable {
    final ProcessExecution processRunner;
    final MinicapClient client;
    final ProcessBuilder builder;
    final MinicapClientLauncher owner;

    MinicapContinuer(MinicapClientLauncher owner, ProcessExecution processExecution, MinicapClient client, ProcessBuilder pb) {
        this.owner = owner;
        this.processRunner = processExecution;
        this.client = client;
        this.builder =pb;
    }

    public ExecutionResult runContinuer() {
        ExecutionResult result;
        try {
            // Replaces the startup acceptor, so each later output buffer is marked discarded and
            // accepted.
            processRunner.setAcceptor(buffer -> {
                buffer.markDiscarded();
                return true;
            });
            // Waits repeat while they end as ACCEPTED, and any other state ends the loop. Once the
            // client no longer runs, the process is terminated.
            do {
                result = processRunner.waitForResult(Duration.sec(5), Duration.day(366));
                if (!client.isRunning()) {
                    processRunner.terminate();
                }
            } while (result.getState() == ResultState.ACCEPTED);
            MinicapClientLauncher.log.debug("Result of ", ProcessRunner.commandLineOf(builder), " is (@) ", result);
            return result;
        } finally {
            // The client is stopped however the loop ends, including by an exception.
            client.requestStop();
        }
    }

    @Override
    public Object call() {
        return runContinuer();
    }
}
