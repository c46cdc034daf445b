/*
 * Sends a scale change as a type byte, a length byte and the pre-encoded value bytes, then reports
 * whether the server answered with a success status.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ScaleRequest implements Request2 {

    ScaleRequest(final MinicapClient owner, final byte[] bytes, final double scale) {
        this.owner = owner;
        this.bytes = bytes;
        this.scale = scale;
    }

    @Override
    public boolean execute(final DataOutputStream out, final DataInputStream in, final ResponseHandler reader) throws IOException {
        out.writeByte(MessageType.MSG_REQUEST_SET_SCALE.getType());
        // Only the low eight bits of the length are sent, so the encoded value must fit in 255
        // bytes for the server to read it whole.
        out.writeByte(bytes.length);
        out.write(bytes);
        out.flush();
        final boolean status = reader.readStatus(in);
        if (status) {
            MinicapClient._log.d(() -> "The scale of device#" + owner.deviceId + " has been successfully changed to " + scale);
        }
        return status;
    }

    final MinicapClient owner;
    final byte[] bytes;
    /**
     * Used only in the success log; the server receives the bytes.
     */
    final double scale;
}
