/*
 * Runnable that, when run, hands its session to CloudInstrumentsSession.pollInstrumentsMessages on
 * the executing thread.
 */
package com.torlelin.device.ios;

final class ShutdownTask implements Runnable {
    private CloudInstrumentsSession owner;

    ShutdownTask(CloudInstrumentsSession owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CloudInstrumentsSession.pollInstrumentsMessages(this.owner);
    }
}
