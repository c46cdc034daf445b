/*
 * Background task that opens the orientation stream and reads it byte by byte until the stream
 * ends. The first byte equal to 0x21 restarts the owning session with the opposite orientation and
 * ends the loop. Read and other failures are logged with the number of bytes read so far, and the
 * connection is closed quietly in every case.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Funcs;

import java.io.IOException;
import java.io.InputStream;

class OrientationListener implements Runnable {
    final String name;
    final OrientationRequest owner;

    OrientationListener(OrientationRequest owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void run() {
        ConfigServerConnection connection = null;
        int i = 0;
        try {
            connection = new ConfigServerConnection(owner.client.orientationStream, null);
            InputStream ins = connection.in;
            // read returns -1 at end of stream, which ends the loop without a restart.
            for (int read; (read = ins.read()) >= 0; ) {
                ++i;
                if (read == 0x21) {
                    MinicapSession.LOG.debug(name + " has received an orientation-toggle notification");
                    // restart stops the whole session, so nothing more is read from this stream.
                    owner.client.restart(owner.client.getOrientation().opposite());
                    break;
                }
            }
        } catch (IOException ioe) {
            MinicapSession.LOG.error(ioe, "Failed to receive a byte from minicap_orientation server (port=", owner.client.orientationStream, ") after ", i, " read bytes");
        } catch (Throwable e) {
            MinicapSession.LOG.error(e, "An unknown exception after reading ", i, " bytes from minicap_orientation server (port=", owner.client.orientationStream, ")");
        } finally {
            Funcs.closeQuietly(connection, MinicapSession.LOG);
        }
    }
}
