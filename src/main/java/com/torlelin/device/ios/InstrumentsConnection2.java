/*
 * Tracks the state of an instruments session and hands every message except type 3 to the owning
 * InstrumentsDevice, where script results are matched to requests. A type 0 message containing
 * "ok, we're in..." marks the session alive unless it is already closed. Type 4 closes it, and the
 * return value tells the sender to keep listening until then.
 */
package com.torlelin.device.ios;

/**
 * Listens to instruments output and passes it to the device for result handling.
 */
public class InstrumentsConnection2 implements InstrumentsListener {

    final InstrumentsDevice device;

    private boolean closed, alive;
    private long lastActivityTime;

    protected InstrumentsConnection2(InstrumentsDevice device) {
        this.device = device;
        this.closed = false;
        this.alive = false;
        this.lastActivityTime = 0;
    }

    @Override
    public int onMessage(final int type, final String message) {
        if (type == 0 && message.contains("ok, we're in...") && !closed) {
            alive = true;
        }
        if (type == 4) {
            InstrumentsDevice._log.info("Closing instruments connection");
            closed = true;
        }
        // Ping and screen-capture messages only refresh lastActivityTime and skip the debug log;
        // they are still forwarded.
        if (type != 3) {
            boolean isPinger = message != null && ("ping".equals(message) ||
                    message.startsWith("target.captureRectOnScreenWithName") ||
                    message.startsWith("target.captureRectWithName") ||
                    message.contains("__experi_delay_screen_capture__"));
            if (isPinger) {
                lastActivityTime = System.currentTimeMillis();
            } else if (!"outputReceived:fromProcess:atTime:".equals(message)) {
                InstrumentsDevice._log.debug("instruments out: " + message);
            }
            device.handleResponse(message);
        }
        // Once closed, every call returns 0, which asks the sender to disconnect.
        return closed ? 0 : 1;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isAlive() {
        return alive;
    }

    void markAlive() {
        alive = true;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
