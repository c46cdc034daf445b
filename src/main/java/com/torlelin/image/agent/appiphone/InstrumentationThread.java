package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Reads the messages of the instrumentation socket and hands them to the injector: screen frames
 * (full or delta), dumps, orientation, launch results, focus changes, the instrumentation version
 * and monitor data. Each message starts with its type as a 4-byte little-endian int. After a
 * broken connection it connects again, and stops after more than five failures in a row or when
 * stop is set.
 */
final class InstrumentationThread extends Thread {
	private static final int MSG_DISCONNECT = 0;
	private static final int MSG_SCREEN = 1;
	private static final int MSG_VERSION = 2;
	private static final int MSG_FOCUS_LOST = 3;
	private static final int MSG_FOCUS_GAINED = 4;
	private static final int MSG_SCREEN_DELTA = 5;
	private static final int MSG_MONITOR_DATA = 6;
	private static final int MSG_LAUNCH_RESULT = 7;
	private static final int MSG_DUMP = 14;
	private static final int MSG_ORIENTATION = 16;

	volatile boolean stop = false;
	private final IosInjector injector;
	private int failCount = 0;

	InstrumentationThread(IosInjector injector) {
		super("iOS instrumentation reader " + injector.getHost());
		this.injector = injector;
		setDaemon(true);
	}

	/**
	 * Opens the socket: to the instrumentation agent when it runs, else to the instrumented
	 * application.
	 */
	void init() throws IOException {
		injector.reconnecting = true;
		try {
			try {
				injector.connectService(Service.AGENT);
				injector.instrumentationRunning = true;
			} catch (Exception e) {
				IosInjector._log.info("No instrumentation agent, connecting to the application");
				injector.connectService(Service.MAIN);
				injector.instrumentationRunning = false;
			}
		} finally {
			injector.reconnecting = false;
		}
	}

	@Override
	public void run() {
		while (!stop) {
			int type = -1;
			try {
				if (!injector.connected) {
					init();
				}
				InputStream in = injector.getIn();
				if (in == null) {
					throw new IOException("No connection to the instrumentation");
				}
				for (int i = 0; i < 4; i++) {
					injector.scratchBuffer[i] = readByte(in);
				}
				type = IosInjector.packIntLE(injector.scratchBuffer, 0);
				handle(type, in);
				failCount = 0;
			} catch (Exception e) {
				if (stop) {
					break;
				}
				IosInjector._log.warn("iOS instrumentation connection error: " + e.getMessage());
				injector.connected = false;
				failCount++;
				// A disconnect message ends the reader at once.
				if (type == MSG_DISCONNECT || failCount > 5) {
					stop = true;
				} else {
					Waiter.sleep(1000);
				}
			}
		}
		IosInjector._log.info("iOS instrumentation reader exits");
	}

	private void handle(int type, InputStream in) throws IOException {
		switch (type) {
		case MSG_SCREEN:
		case MSG_SCREEN_DELTA:
			readScreen(in, type == MSG_SCREEN_DELTA);
			break;
		case MSG_DUMP:
			String dump = readDump(in);
			synchronized (injector) {
				injector.dumpText = dump;
				injector.dumpReceived = true;
				injector.notifyAll();
			}
			break;
		case MSG_ORIENTATION:
			injector.orientationRequested = false;
			injector.orientationDegrees = readInt(in);
			injector.updateLandscapeFlag();
			synchronized (injector) {
				injector.orientationReceived = true;
				injector.notifyAll();
			}
			break;
		case MSG_LAUNCH_RESULT:
			injector.launchResult.set(readInt(in));
			break;
		case MSG_FOCUS_GAINED:
			injector.outOfFocus = false;
			break;
		case MSG_FOCUS_LOST:
			injector.outOfFocus = true;
			break;
		case MSG_MONITOR_DATA:
			// a little-endian double followed by a little-endian long
			injector.monitorData[0] = ByteBuffer.wrap(readFully(in, 8)).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			injector.monitorData[1] = ByteBuffer.wrap(readFully(in, 8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
			injector.monitorSemaphore.release();
			break;
		case MSG_VERSION:
			injector.instrumentationVersion = readInt(in);
			IosInjector._log.info("Instrumentation version: " + injector.instrumentationVersion);
			break;
		case MSG_DISCONNECT:
			throw new IOException("Disconnect message received");
		default:
			IosInjector._log.warn("Unknown message type: " + type);
		}
	}

	/**
	 * A frame: the rest of a 28-byte header, whose int at offset 4 is the frame length plus 20,
	 * then the encoded image.
	 */
	private void readScreen(InputStream in, boolean delta) throws IOException {
		for (int i = 4; i < injector.scratchBuffer.length; i++) {
			injector.scratchBuffer[i] = readByte(in);
		}
		int length = IosInjector.packIntLE(injector.scratchBuffer, 4) - 20;
		if (length < 0) {
			throw new IOException("Invalid screen data length: " + length);
		}
		if (injector.lastImageBytes == null || injector.lastImageBytes.length < length) {
			injector.lastImageBytes = new byte[length];
		}
		readFully(in, injector.lastImageBytes, length);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(injector.lastImageBytes, 0, length));
		if (image == null) {
			IosInjector._log.warn("Could not decode image from device");
			return;
		}
		injector.connected = true;
		injector.storeScreenImage(delta, image);
	}

	/**
	 * A dump: a 24-byte header whose first int is the text length, then the text.
	 */
	private String readDump(InputStream in) throws IOException {
		byte[] header = readFully(in, 24);
		int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (length < 0) {
			throw new IOException("Invalid dump length: " + length);
		}
		return new String(readFully(in, length));
	}

	/**
	 * A value sent as 4 bytes, of which the first two hold it little-endian.
	 */
	private int readInt(InputStream in) throws IOException {
		return IosInjector.readUInt16LE(readFully(in, 4), 0);
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new IOException("Disconnected");
		}
		return b;
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		readFully(in, data, length);
		return data;
	}

	private static void readFully(InputStream in, byte[] data, int length) throws IOException {
		int off = 0;
		while (off < length) {
			int read = in.read(data, off, length - off);
			if (read == -1) {
				throw new IOException("Disconnected");
			}
			off += read;
		}
	}
}
