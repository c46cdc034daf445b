/*
 * Request task that asks the server for its pid and stores it in the caller's holder. The reply is
 * parsed by readTimestamp, whose 32-bit value arrives as the middle of the response triple. The
 * exchange holds client.quality, and any failure escapes execute unchecked instead of giving
 * false.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Triple;

class PidRequest implements RequestTask {
    final MutableInt pidHolder;
    final MinicapSession client;

    PidRequest(MinicapSession client, MutableInt pidHolder) {
        this.client = client;
        this.pidHolder = pidHolder;
    }

    @Override
    public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseChannel responseChannel) {
        synchronized (client.quality) {
            try {
                outputStream.writeByte(MessageType.MSG_REQUEST_GET_PID.getType());
                outputStream.flush();
                final Triple triple = responseChannel.readResponse(inputStream, MinicapSession::readTimestamp);
                // The middle element is the Long built by readTimestamp, narrowed back to int.
                pidHolder.setValue(((Long) triple.getMiddle()).intValue());
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }
        return true;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
