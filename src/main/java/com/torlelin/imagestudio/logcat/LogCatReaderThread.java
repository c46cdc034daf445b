/*
 * Runs the owner's LogCatReceiverTask on its own named thread, so the constructor returns at once.
 */
package com.torlelin.imagestudio.logcat;

class LogCatReaderThread extends Thread {
    final LogCatBuffer owner;

    LogCatReaderThread(LogCatBuffer owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.logCatTask.run();

    }

}
