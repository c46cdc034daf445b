/*
 * Asks the server to monitor orientation. If the status read back is positive, it starts an
 * OrientationReader as a named background task. A failed status only logs a warning. execute
 * returns true in both cases, so callers cannot tell them apart by its result.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OrientationListenerRequest implements Request2 {

    OrientationListenerRequest(MinicapClient client) {
        session = client;
    }

    @Override
    public boolean execute(DataOutputStream out, DataInputStream in, ResponseHandler handler) throws IOException {
        synchronized (session.quality) {
            out.writeByte(MessageType.MSG_REQUEST_MONITOR_ORIENTATION.getType());
            out.flush();
            if (handler.readStatus(in)) {
                String orientationThreadName = "Orientation listener of #" + session.deviceId;
                BackgroundExecutor.getInstance().submitNamedTask(orientationThreadName,
                        new OrientationReader(this, orientationThreadName));
            } else {
                MinicapClient._log.warnLazy(() -> "Failed to start listening to orientation server");
            }
        }
        return true;
    }

    final MinicapClient session;
}
