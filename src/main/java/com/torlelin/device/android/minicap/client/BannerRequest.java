/*
 * Sends a get-banner message and reads the reply through the handler, which parses it with
 * MinicapClient.readAndParseBanner. When the reply carries an image buffer, its raw bytes go into
 * the shared banner holder and execute returns true. Otherwise the holder is left untouched and
 * execute returns false.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class BannerRequest implements Request2 {
    BannerRequest(MinicapClient client, MutableObject someBanner) {
        this.session = client;
        this.banner = someBanner;
    }

    @Override
    public boolean execute(DataOutputStream out, DataInputStream in, ResponseHandler handler) throws IOException {
        // The write and its matching read both happen while holding session.quality. The JPEG, PID
        // and orientation requests lock the same object, so their exchanges cannot interleave with
        // this one.
        synchronized (session.quality) {
            out.writeByte(MessageType.MSG_REQUEST_GET_BANNER.getType());
            out.flush();
            Triple<ImageBuffer, Long, ErrorCode> response = handler.readResponse(in, sink -> MinicapClient.readAndParseBanner(sink));
            ImageBuffer buffer = response.getLeft();
            byte[] result = buffer == null ? null : buffer.getBuffer();
            boolean done = result != null;
            if (done) {
                banner.setValue(result);
                MinicapClient._log.debugLazy(() -> "A banner from device#" + session.deviceId + " has just been received");
            }
            return done;
        }
    }

    final MinicapClient session;
    final MutableObject banner;
}
