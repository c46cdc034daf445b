/*
 * Streams device screenshots from a remote agent that runs minicap for the device. The constructor
 * builds an AndroidMinicapService client for the agent's host:port. start asks that client for the
 * device's serving port, opens a socket there with a length-prefixed serial-number handshake,
 * requests the screen connection, and launches a reader thread. The thread parses frames made of a
 * 4-byte big-endian length followed by image bytes, decodes each with ImageIO, and puts it in a
 * one-slot queue that getImage drains within a time limit. The shared stopped flag ends the
 * reader, the handshake wait and both queue loops; release sets it before closing the socket.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidMinicapService;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class RemoteMinicapInjector implements ScreenInjector2 {
	private final String serialNumber;
	private static Logger log = LoggerFactory.getLogger(RemoteMinicapInjector.class);
	private final AndroidMinicapService minicapService;
	private final String host;
	private final int port;
	private final boolean secure;
	private AgentTargetedSocketFactory socketFactory;
	private Socket socket;
	private AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Holds at most one decoded image; offerImage replaces a stale one so that getImage receives a
	 * recent frame.
	 */
	private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<>(1);
	private int devicePort;

	public RemoteMinicapInjector(final String serialNumber, final String cloudAgent, boolean secure) {
		this.serialNumber = serialNumber;
		this.secure = secure;
		// cloudAgent must be "host:port": without a colon the index-1 lookup throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		this.host = cloudAgent.split(":")[0];
		this.port = Integer.parseInt(cloudAgent.split(":")[1]);
		this.minicapService = AgentManagementClientFactory.createMinicap(host, port, 60 * 1000, this.secure);
	}

	@Override
	public void start(final int quality, final int refreshRate) {
		try {
			this.devicePort = minicapService.getDeviceServingPort(serialNumber);
			socketFactory = new AgentTargetedSocketFactory(host, port, this.secure);
			connectSocket();
			// The screen connection is requested only after the handshake socket is open.
			minicapService.startScreenConnection(serialNumber, quality, refreshRate, 1);

		} catch (final Exception e) {
			final String error = "Failed to init remote minicap connection";
			log.error(error);
			// Any failure above closes a partly opened socket and surfaces as an InternalException
			// with no cause; the reader thread is not started.
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (IOException ignore) {
				}
			}
			throw new InternalException(null, error,
					com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
		}

		// The reader owns the socket's input from here on. It exits when stopped is set, at end of
		// stream, on a negative length, or on any exception.
		final Thread bufServer = new Thread(() -> {
			BufferedInputStream bis = null;
			try {
				// If the stream can't be opened, bis stays null and the first read throws into the
				// catch below, which stops the reader.
				bis = new BufferedInputStream(socket.getInputStream());
			} catch (IOException ignore) {
			}
			while (!stopped.get()) {
				try {
					// read 4 bytes
					int imageLength = 0;
					final byte[] szBytes = new byte[4];
					int readLength = bis.read(szBytes, 0, 4);
					// -1 means the stream ended between frames; this is logged and stops the
					// reader instead of throwing.
					if (readLength < 0) {
						log.error("failed to read minicap remote image size, get stream input size " + readLength);
						this.stopped.set(true);
						break;
					}
					// read may return fewer than 4 bytes, for example 1 then 3, so reading
					// continues until the header is complete.
					while (readLength < 4) {
						final int targetReadLength = 4 - readLength;
						final int currentReadLength = bis.read(szBytes, readLength, targetReadLength);
						if (currentReadLength < 0) {
							throw new EOFException("minicap remote stream ended while reading image size");
						}
						readLength += currentReadLength;
					}
					// Bytes 00 00 10 00 give a 4096-byte image.
					imageLength = ByteBuffer.wrap(szBytes).getInt(); // big endian
					if (imageLength < 0) {
						log.error("get minicap image size " + imageLength);
						this.stopped.set(true);
						break;
					}
					final byte[] buf = readImageBytes(bis, imageLength);
					final BufferedImage bufImg = ImageIO.read(new ByteArrayInputStream(buf));
					// Undecodable data is dropped after a 50 ms pause; its bytes were already
					// consumed, so the stream stays aligned on the next header.
					if (bufImg == null) {
						Waiter.sleep(50);
						continue;
					}
					// Waits up to 1000 ms for room before replacing the queued image.
					offerImage(bufImg, 1000);
				} catch (final Exception e) {
					// After release closes the socket the read fails; stopped is already set by
					// then, so nothing is logged.
					if (!stopped.get()) {
						log.error("get minicap image exception ", e);
						this.stopped.set(true);
					}
					break;
				}
			}
			log.debug("minicap remote listener " + serialNumber + " stopped");
		});
		bufServer.setName("minicap remote listener " + serialNumber);
		bufServer.start();
	}

	private void connectSocket() throws IOException {
		try {
			this.socket = socketFactory.createSocket(host, this.devicePort);
		} catch (IOException e) {
			log.error("Could not create minicap agent socket", e);
			throw e;
		}
		final BufferedOutputStream socketOut = new BufferedOutputStream(this.socket.getOutputStream());
		// Handshake: the serial's byte length as 4 big-endian bytes, then the bytes in the
		// platform default charset; a 7-byte serial is sent as 00 00 00 07 followed by its 7
		// bytes.
		byte[] serialNumberArray = serialNumber.getBytes();
		byte[] serialNumberDataSize = ByteBuffer.allocate(4).putInt(serialNumberArray.length).array();
		socketOut.write(serialNumberDataSize);
		socketOut.write(serialNumberArray);
		socketOut.flush();

		byte[] b = new byte[1];
		boolean ackReceived = false;
		BufferedInputStream bis = new BufferedInputStream(this.socket.getInputStream());
		while (!ackReceived) {
			// Waits until one byte arrives or stopped is set; end of stream throws. A reply of 'v'
			// means the agent already had this socket.
			final int ackRead = bis.read(b, 0, 1);
			if (ackRead < 0) {
				throw new EOFException("minicap agent closed the connection during handshake");
			}
			if (ackRead >= 1 || this.stopped.get()) {
				ackReceived = true;
			}
		}
		if (b[0] == 'v') {
			log.debug(serialNumber + " minicap agent socket already created");
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. A length of 0 returns an empty array,
	 * and an end of stream before the last byte throws EOFException.
	 */
	private static byte[] readImageBytes(final BufferedInputStream in, final int length) throws IOException {
		// The initial capacity is capped at 64 KiB, so a large header value is not allocated up
		// front; the buffer grows as bytes arrive.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 64 * 1024));
		final byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException("minicap remote stream ended while reading image data");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * While the previous image is unread, each 50 ms offer fails. A timeout of 1000 allows about
	 * 20 tries, and a timeout of 0 or less retries until stopped.
	 */
	private void offerImage(final BufferedImage bimg, final long timeout) {
		try {
			final long thresh = System.currentTimeMillis() + timeout;
			do {
				if (this.stopped.get() || imageQueue.offer(bimg, 50, TimeUnit.MILLISECONDS)) {
					return;
				}
			} while (timeout <= 0 || System.currentTimeMillis() < thresh);
			// Time is up: the unread image is dropped so the newer one takes its place.
			imageQueue.clear();
			imageQueue.offer(bimg, 50, TimeUnit.MILLISECONDS);
		} catch (final InterruptedException ex) {
			log.error("interruptablePut() is interrupted", ex);
		}
	}

	/**
	 * Returns null when the deadline passes, when stopped is set, or when the wait is interrupted.
	 */
	private BufferedImage pollImage(final long timeout) {
		BufferedImage bufImg = null;
		final long thresh = System.currentTimeMillis() + timeout;
		try {
			while (!this.stopped.get() && bufImg == null) {
				bufImg = imageQueue.poll(50, TimeUnit.MILLISECONDS);
				if (System.currentTimeMillis() > thresh) {
					break;
				}
				// This 200 ms pause follows every poll, even one that got an image, unless the
				// deadline has passed; with timeout 4000 that means about 16 passes of 250 ms.
				Waiter.sleep(200);
			}
		} catch (final InterruptedException ex) {
			log.warn("interruptableTake() is interrupted", ex);
		}
		return bufImg;
	}

	@Override
	public BufferedImage getImage() {
		return this.pollImage(4000);
	}

	@Override
	public void setRefreshRate(int refreshRate) {
		minicapService.setScreenRefreshRate(serialNumber, refreshRate);
	}

	@Override
	public void setQuality(int quality) {
		minicapService.setScreenQuality(serialNumber, quality);
	}

	@Override
	public void release() {
		// Set first so the reader and any waiting loop treat the coming socket close as a normal
		// stop.
		this.stopped.set(true);
		try {
			// A failure to stop the remote connection is logged at debug level only; the socket is
			// still closed.
			minicapService.stopScreenConnection(serialNumber);
		} catch (final Exception e) {
			log.debug("failed to stop android minicap service", e);
		}
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Exception ignore) {
		}
	}

	@Override
	public boolean isAlive() {
		// Becomes false on release or on any reader failure, and never becomes true again.
		return !this.stopped.get();
	}
	
}
