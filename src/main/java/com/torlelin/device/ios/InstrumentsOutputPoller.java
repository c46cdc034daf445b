/*
 * Runs a background loop that, about every 50 ms, fetches pending instruments output lines for the
 * device from the owner's cloud service and hands each one to the owner's instrumentsConnection. A
 * "cached connection" line marks that connection alive instead of being passed on as a message.
 * The loop ends on stop(), when the owner is closed, when the owner's cloudService is null, or
 * when the wait is interrupted.
 */
package com.torlelin.device.ios;

class InstrumentsOutputPoller implements Runnable {
    /**
     * Volatile because stop() is called from the closing thread while pollLoop reads the flag on
     * the poller thread.
     */
    private volatile boolean running;
    final IosInstrumentsAutomation owner;

    InstrumentsOutputPoller(IosInstrumentsAutomation owner) {
        this.owner = owner;
        running = true;
    }

    public void stop() {
        running = false;
    }


    @Override
    public void run() {
        pollLoop();
    }

    private void pollLoop() {
        while (!owner.closed && running) {
            synchronized (owner.pollLock) {
                try {
                    // A timed wait on the owner's shared pollLock serves as the pause between
                    // fetches and returns early if that lock is notified.
                    owner.pollLock.wait(50L);
                } catch (InterruptedException e) {
                    if (!owner.closed) {
                        IosInstrumentsAutomation._log.error("Remote instruments messages poller interrupted", e);
                    }
                    return;
                }
            }
            if (owner.cloudService == null) {
                if (!owner.closed) {
                    IosInstrumentsAutomation._log.error("Remote instruments messages poller - service connection closed.");
                }
                return;
            }
            String[] out = null;
            try {
                out = owner.cloudService.getInstrumentsConnectionOutput(owner.deviceInfo.getSerialNumber());
            } catch (Exception e) {
                IosInstrumentsAutomation._log.warn("Cannot get instruments connection output", e);
            }
            if (out != null) {
                for (String message : out) {
                    if ("cached connection".equals(message)) {
                        IosInstrumentsAutomation._log.info("Found cached remote connection.");
                        owner.instrumentsConnection.markAlive();
                    } else {
                        owner.instrumentsConnection.onMessage(0, message);
                    }
                }
            }
        }
    }
}
