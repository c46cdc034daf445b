package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The screen stream that a device host agent pushes for one device, seen as a socket by the
 * screenshot client. The agent sends frames without being asked, so what the client writes (its
 * frame requests) is dropped. Closing it closes the stream and releases the agent client.
 */
final class ScreenStreamSocket extends Socket {
	private final IosInjector injector;
	private final InputStream in;
	private final IosDevicesService service;
	private final String sessionId;
	private volatile boolean closed = false;

	ScreenStreamSocket(IosInjector injector, InputStream in, IosDevicesService service, String sessionId) {
		this.injector = injector;
		this.in = in;
		this.service = service;
		this.sessionId = sessionId;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (closed) {
			throw new IOException("Screen stream " + sessionId + " is closed");
		}
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (closed) {
			throw new IOException("Screen stream " + sessionId + " is closed");
		}
		return OutputStream.nullOutputStream();
	}

	@Override
	public boolean isConnected() {
		return !closed;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		IosInjector._log.debug("Closing screen stream " + sessionId + " of " + injector.getHost());
		try {
			in.close();
		} finally {
			AgentManagementClientFactory.closeClient(service);
		}
	}
}
