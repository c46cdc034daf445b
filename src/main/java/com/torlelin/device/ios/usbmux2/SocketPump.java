/*
 * Copies bytes from the input socket to the output socket in 4096-byte chunks while the forwarder
 * reports alive. End of stream, an I/O error or an interrupt closes both sockets and ends the
 * loop; the three-argument constructor uses a five-second timeout.
 */
package com.torlelin.device.ios.usbmux2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketPump implements Runnable{
	protected Forwarder forwarder;
	protected Socket inputSocket, outputSocket;
	protected long timeout;
	protected static final int ACTIVE_FLAG = 1;
	protected static final int IDLE_FLAG = 8;
	private static Logger log = LoggerFactory.getLogger(SocketPump.class);

	public SocketPump(Forwarder forwarder, Socket inputSocket,
					  Socket outputSocket) {
		this(forwarder, inputSocket, outputSocket, TimeUnit.SECONDS.toMillis(5));
	}

	public SocketPump(Forwarder forwarder, Socket inputSocket,
					  Socket outputSocket, long timeout) {
		this.forwarder = forwarder;
		this.inputSocket = inputSocket;
		this.outputSocket = outputSocket;
		this.timeout = timeout;

	}

	/**
	 * If the stream cannot be obtained, both sockets are closed and null is returned.
	 */
	protected InputStream getInputStream() {
		try {
			InputStream in = inputSocket.getInputStream();

			if (in != null) {
				return in;
			} else {
				closeSockets();
				return null;
			}
		} catch (IOException e) {
			closeSockets();
			return null;
		}

	}

	protected OutputStream getOutputStream() {
		try {
			OutputStream out = outputSocket.getOutputStream();
			if (out != null) {
				return out;
			} else {
				closeSockets();
				return null;
			}
		} catch (IOException e) {
			closeSockets();
			return null;
		}

	}

	@Override
	public void run() {
		long lastDataTime = System.currentTimeMillis();
		boolean active = true;
		InputStream is = getInputStream();
		OutputStream os = getOutputStream();
		while (forwarder.isAlive()) {
			try {
				byte[] buffer = new byte[4096];
				// A positive count is written on unchanged and refreshes lastDataTime.
				int c = is.read(buffer);
				if (c > 0) {
					active = true;
					lastDataTime = System.currentTimeMillis();
					os.write(buffer, 0, c);
				} else if (c >= 0) {
					if (!active && lastDataTime + timeout > System.currentTimeMillis()) {
						Thread.sleep(500);
					}
				} else {
					// -1 means the input reached end of stream, so both sockets are closed and the
					// pump stops.
					closeSockets();
					return;
				}
			} catch (IOException | InterruptedException e) {
				closeSockets();
				return;
			}
		}
	}

	protected void closeSockets() {

		// Each socket is closed in its own try, so a failure on the input still lets the output
		// close; only output failures are logged.
		try {
			if (!inputSocket.isClosed()) {
				inputSocket.close();
			}
		} catch (Exception e) {
		}
		try {
			if (!outputSocket.isClosed()) {
				outputSocket.close();
			}
		} catch (Exception e) {
			log.warn("problem closing socket", e);
		}
	}

	/**
	 * Swaps the four bytes, e.g. 0x11223344 becomes 0x44332211; the unsigned shift keeps a high
	 * byte such as 0xFF from spreading sign bits.
	 */
	public static int reverseByteOrder(int i) {
		return ((i & 0xff) << 24) | ((i & 0xff00) >> 8) << 16 | ((i & 0xff0000) >> 16) << 8 | ((i & 0xff000000) >>> 24);
	}

}
