/*
 * Request task that sends the stop message and returns the server's status; unlike the other
 * request tasks, it does not lock client.quality.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StopRequest implements RequestTask {
    final MinicapSession client;

    StopRequest(MinicapSession client) {
        this.client = client;
    }

    @Override
    public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseChannel responseChannel) throws IOException {
        outputStream.writeByte(MessageType.MSG_REQUEST_STOP.getType());
        outputStream.flush();

        return responseChannel.readStatus(inputStream);
    }
}
