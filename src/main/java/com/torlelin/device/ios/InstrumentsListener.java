package com.torlelin.device.ios;

/**
 * Implemented by InstrumentsConnection2, which returns 0 once closed.
 */
public interface InstrumentsListener {
    /**
     * Handles message from instruments.
     *
     * @param type    message type
     * @param message message text
     * @return 1 if connection should hold for further messages, or 0 to disconnect
     */
    int onMessage(int type, String message);
}
