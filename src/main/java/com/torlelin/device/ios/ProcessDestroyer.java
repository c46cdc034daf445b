/*
 * Runnable that destroys the wrapped process when run.
 */
package com.torlelin.device.ios;

final class ProcessDestroyer implements Runnable {

    final Process process;

    ProcessDestroyer(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        process.destroy();
    }
}
