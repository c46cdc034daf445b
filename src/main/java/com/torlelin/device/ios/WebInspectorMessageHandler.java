/*
 * Receives Web Inspector messages from the native library, logs them, and stores the latest text
 * in the client's lastResult.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class WebInspectorMessageHandler implements ExperideviceLibrary.on_instruments_message {

    final LocalWebkitClient client;

    WebInspectorMessageHandler(LocalWebkitClient client) {
        this.client = client;
    }

    @Override
    public int apply(int type, Pointer ptr) {
        if (ptr != null) {
            String val = ptr.getString(0);
            LocalWebkitClient._log.debug("Webinspector: " + val);
            // Each message overwrites the previous one; null pointers leave lastResult unchanged.
            client.lastResult = val;
        }
        return 0;
    }

}
