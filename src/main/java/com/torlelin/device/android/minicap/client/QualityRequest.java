/*
 * Changes the JPEG quality on the config-server with a two-byte request. Only after a success
 * status does it record the new quality on the owner and in its blank draw.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.ConcurrencyUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class QualityRequest implements Request2 {

    QualityRequest(final MinicapClient owner, final int quality) {
        this.owner = owner;
        this.quality = quality;
    }

    @Override
    public boolean execute(final DataOutputStream out, final DataInputStream in, final ResponseHandler reader) throws IOException {
        // Locking the owner's quality object makes concurrent quality changes run one at a time,
        // from sending the request through storing the value.
        synchronized (owner.quality) {
            out.writeByte(MessageType.MSG_REQUEST_SET_QUALITY.getType());
            // writeByte sends only the low eight bits, so 300 would go out as 44.
            out.writeByte(quality);
            out.flush();
            final boolean status = reader.readStatus(in);
            if (status) {
                owner.quality.set(quality);
                // The blank draw is updated under the frame write lock.
                ConcurrencyUtils.runLocked(owner.frameLock.writeLock(), () -> {
                    owner.blankDraw.setQuality(quality);
                });
                MinicapClient._log.d(() -> "The quality of device#" + owner.deviceId + " has been successfully changed to " + quality);
            }
            return status;
        }
    }

    final MinicapClient owner;
    final int quality;
}
