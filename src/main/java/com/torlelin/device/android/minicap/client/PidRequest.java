/*
 * Asks the server for its process id and reads the reply with MinicapClient.readTimedFrame. The
 * response's long middle value is narrowed to int and stored in the given holder. execute always
 * returns true when no exception is thrown.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Triple;

class PidRequest implements Request2 {

    PidRequest(MinicapClient client, MutableInt result) {
        this.session = client;
        this.pid = result;
    }

    @Override
    public boolean execute(DataOutputStream out, DataInputStream in, ResponseHandler handler) throws IOException {
        synchronized (session.quality) {
            out.writeByte(MessageType.MSG_REQUEST_GET_PID.getType());
            out.flush();
            Triple<ImageBuffer, Long, ErrorCode> response = handler.readResponse(in,
                    stream -> MinicapClient.readTimedFrame(stream));
            // intValue keeps only the low 32 bits of the long.
            pid.setValue(response.getMiddle().intValue());
        }
        return true;
    }

    final MinicapClient session;
    final MutableInt pid;
}
