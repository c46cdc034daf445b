package com.torlelin.device.ios.connection;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Sends one command over the automation socket of a connection and reads its reply, opening the
 * socket first if needed. On a failure the socket is closed, so the next command reconnects.
 */
class UiAutomationCommand implements Callable<String> {

	final XCAutomationConnection connection;
	final String command;
	final long timeout, baseTimeout;

	UiAutomationCommand(XCAutomationConnection connection, String command, long timeout, long baseTimeout) {
		this.connection = connection;
		this.command = command;
		this.timeout = timeout;
		this.baseTimeout = baseTimeout;
	}

	@Override
	public String call() throws IOException {
		if (connection.socket == null || connection.socket.isClosed()) {
			connection.createSocketConnection();
		}
		try {
			connection.writeMessage(command);
			return connection.readImage((int) timeout);
		} catch (Exception e) {
			XCAutomationConnection._log.warn("could not use automation connection (timeout=" + baseTimeout + ")", e);
			if (connection.socket != null) {
				connection.socket.close();
			}
			throw e;
		}
	}
}
