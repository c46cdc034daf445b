/*
 * Task that logs a warning through the executor's logger and then interrupts the thread it was
 * given.
 */
package com.torlelin.utils.scheduling;

class InterruptTask implements Runnable {
    final Thread thread;
    final BackgroundExecutor owner;

    InterruptTask(BackgroundExecutor backgroundExecutor, Thread thread) {
        this.owner = backgroundExecutor;
        this.thread = thread;
    }

    @Override
    public void run() {
        BackgroundExecutor._log.warn("Interrupting " + thread);
        thread.interrupt();
    }
}
