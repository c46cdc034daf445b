/*
 * Runs the receive loop of one MuxConnection until it is closed. It sends the listen request once
 * per connection and dispatches each message. On any error it drops the host's devices, waits and
 * reconnects.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.License.ImageStudioHelpers;

import java.io.IOException;

final class MuxListenerThread extends Thread {
	private MuxConnection	connection;

	MuxListenerThread(MuxConnection aConnection, String name) {
		super(name);
		connection = aConnection;
	}

	@Override
	public final void run() {

		int numberOfAttempts = 0;

		try {
			while (!connection.closed && !connection.socket.isClosed()) {
				try {
					if (!connection.listening) {
						connection.connection.sendListenRequest();
						connection.listening = true;
					}

					MuxProtocolHandler handler = connection.connection;
					connection.handleMessage(handler.readMessage(handler.socket));
					numberOfAttempts = 0;
				}
				catch (Exception e) {
					if (connection.closed) {
						return;
					}

					connection.removeHostDevices();

					// Logs on the 1st, 11th, 21st failure and so on. The wait grows 1, 2, 3, 4 s
					// and then stays at 5 s, and the count resets after any good read.
					if (numberOfAttempts % 10 == 0) {
						MuxConnection._log.debug("Failed to connect to the iOS bridge: " + connection.host + ":" + connection.port, e);
					}
					numberOfAttempts++;
					ImageStudioHelpers.sleep(Math.min(numberOfAttempts * 1000, 5000));
					try {
						connection.connectSocket();
						// Cleared only after a successful reconnect, so the next pass sends a new
						// listen request.
						connection.listening = false;
					} catch (Exception e2) {
						// only I/O failures are retried, anything else ends the listener
						if (!(e2 instanceof IOException)) {
							throw e2;
						}
					}
				}
			}
		} finally {
			// if the socket is closed, we are no longer listening
			connection.listening = false;
		}
	}
}
