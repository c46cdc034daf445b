/*
 * Native webinspector callback: each non-null message is logged at debug level and then stored on
 * the owning client, while the type argument is ignored.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

/**
 * Keeps only the latest webinspector message in client.lastResponse, overwriting any earlier one.
 * Always returns 0.
 */
final class WebinspectorCallback implements ExperideviceLibrary.on_instruments_message {

    //##########################################################################
    // Instance Fields 
    //##########################################################################

    private LocalWebkitClient client;

    //##########################################################################
    // Constructors 
    //##########################################################################

    WebinspectorCallback(LocalWebkitClient owner) {
        this.client = owner;
    }

    //##########################################################################
    // Overridden Methods 
    //##########################################################################

    public final int apply(int type, Pointer message) {
        // A null pointer is skipped, leaving lastResult unchanged.
        if (message != null) {
            // getString(0) reads the NUL-terminated native string starting at offset 0.
            String msg = message.getString(0);
            LocalWebkitClient._log.debug("Webinspector: " + msg);
            // The message is logged before being stored, so the debug log keeps every message even
            // though the client holds only one.
            client.lastResult = msg;
        }
        return 0;
    }

}
