/*
 * Waits for a ProcessRunner in one-second joins, up to 6 rounds, or 10 when
 * ImageStudioApp.extendedWait is set.
 */
package com.torlelin.device.instrumentation;

import com.torlelin.logging.timing.TimedAction;
import imagestudio.ImageStudioApp;

final class ProcessWaiter implements TimedAction {
    private ProcessRunner runner;

    ProcessWaiter(ProcessRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void execute() {
        int max = ImageStudioApp.extendedWait ? 10 : 6;
        for (int i = 0; i < max; ++i) {
            // Stops early once the thread has ended or any error output has been collected; an
            // interrupt restores the flag and returns.
            if (!runner.isAlive() || !runner.getOutput().result.isEmpty()) {
                break;
            }
            try {
                runner.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
