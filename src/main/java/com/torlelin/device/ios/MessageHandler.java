/*
 * Native callback for one InstrumentsConnection: it reads each message pointer as a string, marks
 * the connection closed on a length-4 message, and forwards to the output callback once set,
 * returning its result. Without one it logs messages other than length 3 and returns 0 once
 * closed, 1 otherwise.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

final class MessageHandler implements ExperideviceLibrary.on_instruments_message {
	private InstrumentsConnection connection;

	MessageHandler(InstrumentsConnection obj) {
		connection = obj;
	}

	@Override
	public final int apply(int length, Pointer message) {
		String m = null;

		if (message != null) {
			m = message.getString(0L);
		}

		if (length == 4) {
			InstrumentsConnection._log.info("Closing instruments connection");
			connection.closed = true;
		}

		if (connection.outputCallback != null) {
			int outCallbackRes = connection.outputCallback.handle(length, m);
			if (outCallbackRes == 0) {
				connection.closed = true;
			}
			return outCallbackRes;
		}

		// code 3 messages are not logged
		if (length != 3) {
			InstrumentsConnection._log.debug("instruments [" + connection.deviceId + "]: " + m);
		}

		if (connection.closed) {
			return 0;
		} else {
			return 1;
		}
	}
}
