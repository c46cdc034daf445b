/*
 * A Runnable that destroys the process held in a ProcessResult; runProcessWithEnv schedules it as
 * a timeout.
 */
package com.torlelin.device.instrumentation.android;

final class ProcessKiller implements Runnable {
    private ProcessResult holder;

    ProcessKiller(ProcessResult holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.process.destroy();
    }
}
