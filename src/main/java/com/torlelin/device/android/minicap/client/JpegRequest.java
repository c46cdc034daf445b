/*
 * Requests one JPEG frame by writing the type byte, one length byte and the argument bytes, then
 * reading the reply into a fresh ImageBuffer reader. A missing buffer with a not-modified or
 * not-yet-ready status still counts as success, and a null buffer is published. Any other missing
 * buffer logs an error and returns false. On success the buffer and the shifted frame index are
 * published through the two mutable holders.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class JpegRequest implements Request2 {
    JpegRequest(MinicapClient client, byte[] minicapArguments, MutableObject result, MutableLong offset) {
        this.session = client;
        this.bytes = minicapArguments;
        this.result = result;
        this.offset = offset;
    }

    @Override
    public boolean execute(DataOutputStream out, DataInputStream in, ResponseHandler handler) throws IOException {
        synchronized (session.quality) {
            out.writeByte(MessageType.MSG_REQUEST_GET_JPEG.getType());
            // DataOutputStream.write(int) sends only the low eight bits, so the argument array
            // must be shorter than 256 bytes to be framed correctly. For example, a length of 300
            // would go out as 44.
            out.write(bytes.length);
            out.write(bytes);
            out.flush();
            Triple<ImageBuffer, Long, ErrorCode> response = handler.readResponse(in, new ImageBuffer().createReader(session));
            ImageBuffer buffer = response.getLeft();
            if (buffer == null) {
                if (ErrorCode.E_NOT_MODIFIED == response.getRight() || ErrorCode.E_NOT_YET_READY == response.getRight()) {
                    MinicapClient._log.traceLazy(() -> "Status " + response.getRight() + " is acceptable instead of a jpeg");
                } else {
                    MinicapClient._log.errorLazy(() -> "Request for a JPEG resulted in " + response.getRight());
                    return false;
                }
            }

            // Continue to deliver buffer
            this.result.setValue(buffer);
            // The published index is the response's index plus the session's indexOffset. For
            // example, 7 + 100 gives 107.
            this.offset.setValue(response.getMiddle() + session.state.indexOffset);
        }
        return true;
    }

    final MinicapClient session;
    final byte[] bytes;
    final MutableObject result;
    final MutableLong offset;
}
