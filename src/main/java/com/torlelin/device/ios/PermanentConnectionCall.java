/*
 * Performs one framed command exchange on the device's permanent socket from a background thread,
 * opening the socket first when it is missing or closed.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.util.concurrent.Callable;

class PermanentConnectionCall implements Callable<String> {

    final String command;
    final long timeout, baseTimeout;
    final InstrumentsDevice device;

    PermanentConnectionCall(InstrumentsDevice device, String command, long timeout, long baseTimeout) {
        this.device = device;
        this.command = command;
        this.timeout = timeout;
        this.baseTimeout = baseTimeout;
    }

    @Override
    public String call() throws IOException {
        if (device.permanentSocket == null || device.permanentSocket.isClosed()) {
            device.createPermanentConnection();
        }
        // If opening failed, the write is skipped and the read returns an empty reply. On an I/O
        // error the socket is closed so the next call reopens it, and the error is rethrown.
        try {
            device.writeMessage(command);
            return device.readResponse((int) timeout);
        } catch (IOException e) {
            InstrumentsDevice._log.warn("could not use permanent connection (timeout=" + baseTimeout + ")", e);
            device.permanentSocket.close();
            throw e;
        }
    }
}
