/*
 * Background loop that reads single bytes from a ConfigConnection to the session's orientation
 * server while the session is running. Bytes other than '!' are only counted. A '!' restarts the
 * session with the opposite orientation and ends the loop. End of stream also ends the loop, and
 * exceptions end it after logging the number of bytes read. The connection is closed in every
 * case.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.CloseUtils;

import java.io.IOException;

class OrientationReader implements Runnable {
    OrientationReader(OrientationListenerRequest req, String name) {
        owner = req;
        this.name = name;
    }

    @Override
    public void run() {
        int bytesRead = 0;
        ConfigConnection connection = null;
        try {
            connection = new ConfigConnection(owner.session.orientationServer, null);
            while (owner.session.isRunning()) {
                // read blocks until a byte arrives, so isRunning is checked again only after each
                // byte.
                int input = connection.in.read();
                if (input < 0) {
                    return;
                }
                bytesRead++;
                if (input == '!') {
                    MinicapClient._log.debug(name + " has received an orientation-toggle notification");
                    owner.session.restartWithOrientation(owner.session.getScreenInfo().opposite());
                    return;
                }
            }
        } catch (IOException e) {
            MinicapClient._log.error(e, "Failed to receive a byte from minicap_orientation server (port=", owner.session.orientationServer,
                    ") after ", bytesRead, " read bytes");
        } catch (Exception e) {
            MinicapClient._log.error(e, "An unknown exception after reading ", bytesRead, " bytes from minicap_orientation server " +
                    "(port=", owner.session.orientationServer, ")");
        } finally {
            CloseUtils.closeQuietly(connection, MinicapClient._log);
        }
    }

    final OrientationListenerRequest owner;
    final String name;
}
