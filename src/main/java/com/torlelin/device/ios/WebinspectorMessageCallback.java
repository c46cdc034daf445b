/*
 * Receives native messages through a JNA callback and stores each non-null one as the client's
 * last result after logging it.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class WebinspectorMessageCallback implements ExperideviceLibrary.on_instruments_message {
    final LocalWebkitClient client;

    WebinspectorMessageCallback(final LocalWebkitClient client) {
        this.client = client;
    }

    @Override
    public int apply(int MessageType, Pointer message) {
        if (null != message) {
            final String msg = message.getString(0);
            LocalWebkitClient._log.debug("Webinspector: " + msg);
            client.lastResult = msg;
        }
        // Returns 0 for every message; the message type is not used.
        return 0;
    }
}
