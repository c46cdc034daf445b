/*
 * Request task that sends the new quality as one byte and reads a status. Only on success does it
 * update client.quality and the shared screenDraw template, the latter under screenLock's write
 * lock, so frames built afterwards carry the new value. It returns the status, so sendRequest
 * retries a refusal.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ConcurrencyUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class QualityRequest implements RequestTask {
    final int quality;
    final MinicapSession client;

    QualityRequest(MinicapSession client, int quality) {
        this.client = client;
        this.quality = quality;
    }

    @Override
    public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseChannel responseChannel) throws IOException {
        boolean result;
        synchronized (client.quality) {
            outputStream.writeByte(MessageType.MSG_REQUEST_SET_QUALITY.getType());
            // writeByte keeps the low 8 bits, which covers the 1 to 100 range isRotation enforces.
            outputStream.writeByte(quality);
            outputStream.flush();
            result = responseChannel.readStatus(inputStream);

            if (result) {
                client.quality.set(quality);
                final int newQuality = quality;
                ConcurrencyUtils.runLocked(client.screenLock.writeLock(), () ->
                    client.screenDraw.setQuality(newQuality));
                MinicapSession.LOG.info(() -> "The quality of device#" + client.deviceId + " has been successfully changed to " + newQuality);
            }
        }
        return result;
    }
}
