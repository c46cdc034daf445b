/*
 * Drives a Valeria screen-stream client for one device. start connects the IosConnection, builds a
 * ScreenImageReader and submits it as a named background task. The class also holds the settings
 * that reader uses, chiefly a JPEG quality whose changes are passed on once through
 * setQualityInternal and consumeQualityChange. Helpers read native-order integers, write
 * big-endian ones and request the server version. close stops the reader and signals end of stream
 * to the listener.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageHint;
import com.torlelin.image.ImageUtils;
import com.torlelin.device.ios.MessageType;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;

public class ValeriaScreenshotSupplier {
	protected static final AppLogger _log = AppLogger.getLogger(ValeriaScreenshotSupplier.class);
	private static final Hashtable<String, Object> imageHints = new Hashtable<>(1);
	private ScreenImageReader valeriaClient;
	private Future<?> clientFuture;
	protected String host;
	protected int remotePort;
	protected String deviceSerial;
	ScreenStreamSettings device;
	ScreenListener3 deviceControl;
	IosConnection connection;
	AtomicInteger quality = new AtomicInteger(20);
	private boolean qualityChanged = false;

	static {
		// Rotation in landscape is turned off for every image passed through toScreenshot.
		ImageHint.ROTATE_IN_LANDSCAPE.putIntoHashtable(imageHints, false);
	}

	protected void start(ScreenStreamSettings device, ScreenListener3 deviceControl, IosConnection connection) {
		start(device, deviceControl, connection, null);
	}

	/**
	 * Uses host, remotePort and deviceSerial as already set on the instance. A given screen size
	 * is truncated to whole pixels for the reader; with none given, no size is set here.
	 */
	protected void start(ScreenStreamSettings device, ScreenListener3 deviceControl, IosConnection connection, Dimension actualScreenSize) {
		this.device = device;
		this.deviceControl = deviceControl;
		this.connection = connection;
		connection.connect(host, remotePort, deviceSerial);
		valeriaClient = new ScreenImageReader(this, device.getDeviceSerialNumber());
		if (actualScreenSize != null) {
			int width = Double.valueOf(actualScreenSize.getWidth()).intValue();
			int height = Double.valueOf(actualScreenSize.getHeight()).intValue();
			valeriaClient.setScreenDimensions(width, height);
		} else {
			ValeriaScreenshotSupplier._log.debug("Screen size will be retrieved from Valeria.");
		}
		clientFuture = BackgroundExecutor.getInstance()
				.submitNamedTask("ValeriaClient-" + device.getDeviceSerialNumber(), valeriaClient);

	}

	public static BufferedImage toScreenshot(BufferedImage image) {
		return ImageUtils.applyHints(image, imageHints);
	}

	static long readLong(DataInputStream dis) throws IOException {
		byte[] longBytes = new byte[8];
		dis.readFully(longBytes);
		ByteBuffer bb = ByteBuffer.wrap(longBytes);
		ByteBuffer order = bb.order(ByteOrder.nativeOrder());
		long long1 = order.getLong();
		return long1;
	}

	/**
	 * Like readLong, reads 4 bytes in the host's native byte order.
	 */
	static int readInt(DataInputStream dis) throws IOException {
		byte[] longBytes = new byte[4];
		dis.readFully(longBytes);
		ByteBuffer bb = ByteBuffer.wrap(longBytes);
		ByteBuffer order = bb.order(ByteOrder.nativeOrder());
		int int1 = order.getInt();
		return int1;
	}

	static byte[] intToBytes(int value) {
		byte[] result = new byte[4];
		writeIntBytes(value, 0, result);
		return result;
	}

	/**
	 * Writes the bytes at offset to offset+3 most significant first, whatever the host order;
	 * 0x01020304 becomes 01 02 03 04. offset+3 must lie within the array.
	 */
	static void writeIntBytes(int value, int offset, byte[] bytes) {
		for (int i = offset + 3; i >= offset; i--) {
			bytes[i] = (byte) (value & 0xFF);
			value = value >>> 8;
		}
	}

	/**
	 * Same big-endian layout over 8 bytes; 1L becomes seven zero bytes followed by 01.
	 */
	static byte[] longToBytes(long value) {
		byte[] result = new byte[8];
		for (int i = result.length - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
		return result;
	}

	/**
	 * Synchronized so that it does not interleave with setFrameDelay or isAlive. deviceControl and
	 * connection are used without null checks, so start must have run first.
	 */
	public void close() {
		_log.debug("Valeria sreenshot-supplier is being closed");
		synchronized (this) {
			if (valeriaClient != null) {
				valeriaClient.setStop();				
			}
			if (clientFuture != null) {
				clientFuture.cancel(false);
			}
			deviceControl.onImage(null);
			deviceControl.onImageBytes(null);
			deviceControl.onStreamEnd();
			connection.close();

		}
	}

	public synchronized void setFrameDelay(long newTimeout) {
		device.setRefreshPeriod(newTimeout);

	}

	protected synchronized boolean isAlive() {
		return valeriaClient != null && valeriaClient.isRunning();
	}

	final Decompressor jpegOptions = Decompressor.createFor(CompressionFormat.JPEG_DONT_CACHE);

	protected boolean setQuality(int value) {
		return setQualityInternal(value, true);
	}

	/**
	 * Accepts 1 to 100 and returns false otherwise, leaving the value unchanged. The pending flag
	 * is raised only when the value changes and appliedLazily is true. Starting from 20, setting
	 * 20 flags nothing and setting 50 flags a change, while a non-lazy call stores 50 without
	 * flagging.
	 */
	boolean setQualityInternal(int value, boolean appliedLazily) {
		boolean result;

		if (value > 0 && value <= 100) {
			synchronized (quality) {
				int previousValue = quality.getAndSet(value);
				boolean needValeriaUpdate = previousValue != value && appliedLazily;
				if (needValeriaUpdate) {
					qualityChanged = true;
				}
			}

			result = true;
		} else {
			_log.warn(() -> "Attempt to set quality=" + value + " not from range (0, 100]");
			result = false;
		}

		return result;
	}

	/**
	 * Uses the same quality monitor as setQualityInternal, so the value and the flag are read
	 * together. Several changes made before one call collapse into the latest value, which is
	 * delivered once.
	 */
	boolean consumeQualityChange(MutableInt quality) {
		synchronized (this.quality) {
			boolean result;

			if (qualityChanged) {
				quality.setValue(this.quality.get());
				qualityChanged = false;
				result = true;
			} else {
				result = false;
			}

			return result;
		}
	}

	/**
	 * Sends the request, flushes, then reads a type byte. On a version response it skips the
	 * 8-byte id and reads a native-order 4-byte length, then that many bytes, decoded with the
	 * platform charset and trimmed. Any other type returns null after consuming only that byte.
	 */
	String requestVersion(DataInputStream reader, DataOutputStream writer) throws IOException {
		String version;

		writer.writeByte(MessageType.MSG_REQUEST_VERSION.getCode());
		writer.flush();

		byte msgType = reader.readByte();
		if (msgType == MessageType.MSG_RESPONSE_VERSION.getCode()) {
			// message id, not used
			readLong(reader);
			int strLen = readInt(reader);
			byte[] strBytes = new byte[strLen];
			reader.readFully(strBytes);
			version = new String(strBytes).trim();
			_log.info(() -> "Working with Valeria version " + version);
		} else {
			version = null;
			_log.warn(() -> "Unknown response " + msgType);
		}

		return version;
	}
}
