/*
 * A Runnable that calls destroy on the process given at construction, so ending a process can be
 * handed to any thread or executor that runs Runnables.
 */
package com.torlelin.device.ios;

final class ProcessDestroyTask implements Runnable {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    private Process process = null;

    //##########################################################################
    // Constructors
    //##########################################################################

    ProcessDestroyTask(Process process) {
        this.process = process;
    }

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final void run() {
        // Throws NullPointerException if the task was built with a null process.
        process.destroy();
    }

}
