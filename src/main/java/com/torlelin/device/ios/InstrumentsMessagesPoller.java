/*
 * Background loop that, about every 50 ms, fetches the remote session's output for the device
 * serial and passes each line to the device's instrumentsConnection. A "cached connection" line is
 * treated as a signal rather than a message. The loop runs until stop is called, the device is
 * closed, the thread is interrupted or the service client is null.
 */
package com.torlelin.device.ios;

class InstrumentsMessagesPoller implements Runnable {

    final InstrumentsDevice device;
    /**
     * Volatile so that stop, which close calls from another thread, is seen by the loop.
     */
    private volatile boolean running;

    InstrumentsMessagesPoller(InstrumentsDevice device) {
        this.device = device;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    @Override
    public void run() {
        pollLoop();
    }

    private void pollLoop() {
        while (!this.device.closed && this.running) {
            synchronized (this.device.syncLock) {
                try {
                    // A timed wait used as a pause; a notify on syncLock ends it early.
                    this.device.syncLock.wait(50);
                } catch (InterruptedException e) {
                    // Interruption during close is expected, so it is logged only while the device
                    // is open.
                    if (!this.device.closed) {
                        InstrumentsDevice._log.error("Remote instruments messages poller interrupted", e);
                    }
                    return;
                }
            }

            if (device.service == null) {
                if (!this.device.closed) {
                    InstrumentsDevice._log.error("Remote instruments messages poller - service connection closed.");
                }
                return;
            }
            String[] strings = null;
            try {
                strings = device.service.getInstrumentsConnectionOutput(this.device.deviceInfo.getSerialNumber());
            } catch (Exception e) {
                InstrumentsDevice._log.warn("Cannot get instruments connection output", e);
            }
            if (strings != null) {
                for (String s : strings) {
                    if ("cached connection".equals(s)) {
                        InstrumentsDevice._log.info("Found cached remote connection.");
                        device.instrumentsConnection.onCachedConnection();
                    } else {
                        device.instrumentsConnection.onMessage(0, s);
                    }
                }
            }
        }
    }
}
