package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProcessTask;
import com.torlelin.utils.ReadResult;
import com.torlelin.utils.ReadStatus;
import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.Callable;

class MinicapMonitor implements Callable<ReadResult> {
    final ProcessTask session;
    final MinicapClient service;
    final ProcessBuilder builder;
    final MinicapLauncher launcher;

    MinicapMonitor(MinicapLauncher launcher, ProcessTask session, MinicapClient service, ProcessBuilder builder) {
        this.launcher = launcher;
        this.session = session;
        this.service = service;
        this.builder = builder;
    }

    /**
     * Replaces the startup checker with one that consumes every chunk and accepts it. Reading
     * continues while reads are accepted, and the process is terminated once the service stops
     * running.
     */
    public ReadResult runMonitor() {
        ReadResult result;
        try {
            session.setChecker(result1 -> {
                result1.consume();
                return true;
            });
            do {
                result = session.read(Duration.ofSeconds(5), Duration.ofMillis(366));
                if (!service.isRunning()) {
                    session.terminate();
                }
            } while (result.getStatus() == ReadStatus.ACCEPTED);

            MinicapLauncher.log.debug("Result of ", MinicapLauncher.adb.commandLine(builder), " is (@) ", result);
        } finally {
            // In finally, so the service is stopped even if reading throws.
            service.stop();
        }
        return result;
    }

    @Override
    public ReadResult call() {
        return runMonitor();
    }
}
