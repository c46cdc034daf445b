/*
 * Request task that asks the server to start orientation monitoring; on a positive status it
 * launches an OrientationListener in the background, otherwise it logs. The exchange holds
 * client.quality, as PidRequest and QualityRequest do. It always reports success, so sendRequest
 * never retries a refusal.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OrientationRequest implements RequestTask {
    final MinicapSession client;

    OrientationRequest(MinicapSession client) {
        this.client = client;
    }

    @Override
    public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseChannel responseChannel) throws IOException {
        synchronized (client.quality) {
            outputStream.writeByte(MessageType.MSG_REQUEST_MONITOR_ORIENTATION.getType());
            outputStream.flush();

            if (responseChannel.readStatus(inputStream)) {
                final String name = "Orientation listener of #" + client.deviceId;
                BackgroundExecutor.getInstance().submit(name, new OrientationListener(this, name));
            } else {
                MinicapSession.LOG.severe(() -> "Failed to start listening to orientation server");
            }
        }
        return true;
    }
}
