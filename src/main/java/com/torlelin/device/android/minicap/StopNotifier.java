/*
 * Stop callback used by stopClient: disposes every registered listener, logging each failure so
 * the rest still run, then waits for the socket-close future and releases all three streams.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang3.mutable.MutableObject;

class StopNotifier implements Runnable {
    final MutableObject futureHolder;
    final MinicapSession client;

    StopNotifier(MinicapSession client, MutableObject futureHolder) {
        this.client = client;
        this.futureHolder = futureHolder;
    }
    @Override
    public void run() {
        client.settings.listeners.forEach(this::notifyStopped);
        client.awaitFuture(futureHolder);
        client.releaseStreams();
    }

    private void notifyStopped(ThrottledKey k) {
        try {
            k.getKey().dispose();
        } catch (Throwable t) {
            MinicapSession.LOG.severe(() -> "onStop(" + client.deviceId + ") has failed", t);
        }
    }
}
