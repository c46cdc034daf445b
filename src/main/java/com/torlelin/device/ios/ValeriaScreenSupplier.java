/*
 * Connects to a Valeria endpoint and runs a background client task that supplies device screens to
 * a FrameSink. start must come first: it stores the device, sink and connection, connects, and
 * submits the client, and close later stops the client, detaches the sink and closes the
 * connection. Static helpers read and write the wire's numeric fields, and a quality value with a
 * pending-change flag is shared by setQuality and takeQualityChange under the quality object's
 * monitor.
 */
package com.torlelin.device.ios;

import com.torlelin.image.DecodeBuffer;
import com.torlelin.image.ImageOptions;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.MessageType;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;

public class ValeriaScreenSupplier {
	protected static final AppLogger log = AppLogger.getLogger(ValeriaScreenSupplier.class);

	/**
	 * Hints passed to every convert call, built once with landscape rotation turned off.
	 */
	private final static Hashtable<String, Object> imageHints = new Hashtable<>(1);

	static {
		ImageOptions.ROTATE_IN_LANDSCAPE.put(imageHints, false);
	}

	DeviceInfo device;
	FrameSink frameSink;

	ValeriaConnection connection;
	protected String host;
	protected int remotePort;

	private ValeriaClientTask client;

	private Future<?> clientFuture;

	AtomicInteger quality = new AtomicInteger(20);

	private boolean qualityChanged = false;

	final Decompressor imageEncoder = Decompressor.createFor(CompressionFormat.JPEG_DONT_CACHE);

	protected void start(DeviceInfo device, FrameSink frameSink, ValeriaConnection connection, Dimension hwScreen) {
		this.device = device;
		this.frameSink = frameSink;
		this.connection = connection;

		connection.connect(host, remotePort);
		client = new ValeriaClientTask(this, device.getDeviceSerialNumber());
		// Sizes are truncated to int, e.g. 750.0 by 1334.0 gives 750 and 1334; without a size the
		// client learns it from Valeria.
		if (null != hwScreen) {
			int width = Double.valueOf(hwScreen.getWidth()).intValue();
			int height = Double.valueOf(hwScreen.getHeight()).intValue();
			client.setScreenSize(width, height);
		} else {
			ValeriaScreenSupplier.log.debug("Screen size will be retrieved from Valeria.");
		}
		clientFuture = BackgroundExecutor.getInstance().submit(
				"ValeriaClient-" + device.getDeviceSerialNumber(), client);
	}

	public static DecodeBuffer convert(BufferedImage bi) {
		return ImageUtils.convert(bi, imageHints);
	}

	private static long readLong(DataInputStream in) throws IOException {
		byte[] longBytes = new byte[8];
		in.readFully(longBytes);
		// Uses the host's native byte order rather than the big-endian order of DataInputStream's
		// own readers; readFully throws EOFException if the stream ends early.
		return ByteBuffer.wrap(longBytes).order(ByteOrder.nativeOrder()).getLong();
	}

	static int readInt(DataInputStream in) throws IOException {
		byte[] intBytes = new byte[4];
		in.readFully(intBytes);
		return ByteBuffer.wrap(intBytes).order(ByteOrder.nativeOrder()).getInt();
	}

	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length received: " + len);
		}
		// Reading in chunks of at most 8192 bytes means a large claimed length allocates only as
		// data arrives; e.g. len 20000 takes at least three reads. A length of 0 returns an empty
		// array.
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@SuppressWarnings("unused")
	private static byte[] toBytes(int v) {
		byte[] intBytes = new byte[4];
		writeInt(v, 0, intBytes);
		return intBytes;
	}

	/**
	 * Writes v big-endian into dest[offset..offset+3], e.g. 0x01020304 becomes 01 02 03 04; dest
	 * must have four bytes from offset.
	 */
	static void writeInt(int v, int offset, byte[] dest) {
		for (int i = offset + 3; i >= offset; --i) {
			dest[i] = (byte) (v & 0xFF);
			v >>>= 8;
		}
	}

	/**
	 * Same big-endian layout over eight bytes.
	 */
	static byte[] longToBytes(long v) {
		int longBytes = 8;
		byte[] bytes = new byte[longBytes];
		for (int i = bytes.length - 1; i >= 0; --i) {
			bytes[i] = (byte) (v & 0xFF);
			v >>>= 8;
		}
		return bytes;
	}

	public void close() {
		log.debug("Valeria sreenshot-supplier is being closed");
		// The sink and connection are dereferenced here, so this must follow start.
		synchronized (this) {
			if (client != null) client.setStop();
			if (clientFuture != null)
				clientFuture.cancel(false);
			frameSink.setConsumer(null);
			frameSink.setListener(null);
			frameSink.closed();
			connection.close();
		}
	}

	public synchronized void setTimeout(long timeout) {
		device.setTimeout(timeout);
	}

	protected synchronized boolean isAlive() {
		return client != null && client.isRunning();
	}

	@SuppressWarnings("unused")
	private boolean setQuality(int quality, boolean applyRemotely) {
		// Only 1 to 100 is accepted. The pending flag is raised only when the value actually
		// changes and applyRemotely is set; e.g. 20 to 50 raises it, 50 to 50 does not.
		if (quality <= 0 || quality > 100) {
			log.d(() -> "Attempt to set quality=" + quality + " not from range (0, 100]");
			return false;
		}
		synchronized (this.quality) {
			if (this.quality.getAndSet(quality) != quality && applyRemotely) {
				qualityChanged = true;
			}
		}
		return true;
	}

	/**
	 * Consumes the pending change once: copies the current quality into dest and clears the flag,
	 * so a second call returns false until another change.
	 */
	private boolean takeQualityChange(MutableInt dest) {
		synchronized (quality) {
			if (qualityChanged) {
				dest.setValue(quality.get());
				qualityChanged = false;
				return true;
			}
			return false;
		}
	}

	private String queryVersion(DataInputStream is, DataOutputStream os) throws IOException {
		// request the Valeria version
		os.writeByte(MessageType.MSG_REQUEST_VERSION.code());
		os.flush();
		// read the response
		int imageMsgType = is.readByte();
		String version = null;
		if (imageMsgType == MessageType.MSG_RESPONSE_VERSION.code()) {
			// reply id
			@SuppressWarnings("unused")
			long replyid = readLong(is);
			// The reply is an 8-byte id, a 4-byte length and that many bytes, all in native order;
			// the text is decoded with the platform charset and trimmed.
			int len = readInt(is);
			byte[] bytes = readBytes(is, len);
			version = new String(bytes).trim();
			String finalVersion = version;
			log.info(() -> "Working with Valeria version " + finalVersion);
		} else {
			log.d(() -> "Unknown response " + imageMsgType);
		}
		return version;
	}

}
