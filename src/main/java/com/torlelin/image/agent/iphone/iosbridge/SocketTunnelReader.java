/*
 * Pumps bytes from one stream to another on its own thread until a read fails or returns no data,
 * then closes both streams and ends. The direction flag and name only label the thread and error
 * messages.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SocketTunnelReader extends Thread {
	/**
	 * Up to 10000 bytes are forwarded per read.
	 */
	private byte[] buffer = new byte[10000];
	private boolean clientToServer = true;
	private InputStream in;
	private OutputStream out;
	private String name = null;

	public SocketTunnelReader(final InputStream in, final OutputStream out, final boolean clientToServer, final String name) {
		this.name = name;
		this.in = in;
		this.out = out;
		this.clientToServer = clientToServer;
		this.setName("Socket tunner reader " + (clientToServer ? "C-->S" : "S-->C"));
	}

	@Override
	public final void run() {
		while (true) {
			int len = 0;
			try {
				len = in.read(buffer);					
				// A read of -1 at end of stream, or 0, becomes an exception so it takes the same
				// close-and-exit path as a read error.
				if (len <= 0)
					throw new Exception("read bytes -1");
			} catch (final Exception ex) {
				System.err.println(name + " " + (clientToServer?"C-->S" : "S-->C") + " From socket exception: "
						+ ex.getMessage());
				try {
					in.close();
				} catch (final IOException ex2) {
				}
				try {
					out.close();
				} catch (final IOException ex3) {
				}
				break;
			}

			if (len > 0) {
				try {
					// A write failure closes both streams but does not break; the loop goes on to
					// the next read.
					out.write(buffer, 0, len);
				} catch (final IOException ex) {
					System.err.println(name + " " + (clientToServer?"C-->S" : "S-->C") + " To socket exception: " + ex.getMessage());
					try {
						out.close();
					} catch (final IOException ex2) {
					}
					try {
						in.close();
					} catch (final IOException ex3) {
					}
				}
			}
		}
	}
}
