/*
 * A Runnable that calls destroy on the process given at construction, so ending a process can be
 * handed to any thread or executor that runs Runnables.
 */
package com.torlelin.device.ios;

final class ProcessKillTask implements Runnable {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    private Process process;

    //##########################################################################
    // Constructors
    //##########################################################################

    ProcessKillTask(Process process) {
        this.process = process;
    }

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final void run() {
        // Calls Process.destroy, not destroyForcibly, the same as ProcessDestroyTask.
        process.destroy();
    }
}
