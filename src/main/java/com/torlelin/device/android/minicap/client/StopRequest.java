/*
 * Sends the stop message and returns the status that the handler reads back. Unlike the other
 * requests here, it does not lock session.quality.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StopRequest implements Request2 {
    StopRequest(MinicapClient client) {
        session = client;
    }

    @Override
    public boolean execute(DataOutputStream out, DataInputStream in, ResponseHandler handler) throws IOException {
        out.writeByte(MessageType.MSG_REQUEST_STOP.getType());
        out.flush();
        return handler.readStatus(in);
    }

    final MinicapClient session;
}
