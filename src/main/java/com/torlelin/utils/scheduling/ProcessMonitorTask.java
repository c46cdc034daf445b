/*
 * Loop that blocks on the owner's reference queue and removes each cleared process reference from
 * the owner's tracked list until the thread is interrupted.
 */
package com.torlelin.utils.scheduling;

import java.lang.ref.Reference;

class ProcessMonitorTask extends NamedRunnable {
    final BackgroundExecutor owner;

    public ProcessMonitorTask(BackgroundExecutor owner) {
        super("Running Processes Monitor");
        this.owner = owner;
    }

    @Override
    protected void runTask() {
        try {
            while (true) {
                Reference<? extends Process> remove = owner.processQueue.remove();
                owner.processReferences.remove(remove);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
