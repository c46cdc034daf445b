/*
 * Supplies device screenshots as Snapshot objects built from the latest frame held in latestImage,
 * shared with a ReaderThread that init() starts. getImage polls that shared state every 20 ms for
 * up to 15 seconds. It uses imageRequested as a handshake flag, raising it for a fresh request and
 * clearing it once it returns an image.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.Snapshot;
import com.torlelin.logging.LoggerFactory;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class WPScreenReaderLocal extends ScreenReaderBase implements ScreenReader {
	Logger log = LoggerFactory.getLogger(WPScreenReaderLocal.class);
	DataInputStream in = null;
	private Thread readerThread = null;
	/**
	 * buffer is sized once from bufferSize, so changing bufferSize later does not resize it.
	 */
	int bufferSize = 10000;
	byte buffer[] = new byte[bufferSize];
	AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);
	AtomicInteger frameCounter = new AtomicInteger(0);
	boolean imageReady = true;

	AtomicBoolean imageRequested = new AtomicBoolean(false);
	DeviceInfoImpl deviceInfo = null;
	int port = -1;
	String host = null;

	public WPScreenReaderLocal(String host, int port, DeviceInfoImpl pDeviceInfo, WindowsPhoneDevice pWpDevice) {
		super();
		this.port = 31313; // fixed port; the port argument is ignored
		this.host = host;
		deviceInfo = pDeviceInfo;
		device = pWpDevice;
	}

	@Override
	public final void init() {
		super.init();
		readerThread = new ReaderThread(this, "WPScreenReader");
		readerThread.start();
	}

	public static void main(String... args) throws InterruptedException {
		WPScreenReaderLocal wpScreenReaderLocal = new WPScreenReaderLocal("192.168.1.22", 31313, null, null);
		wpScreenReaderLocal.init();
		Thread.sleep(600000L);
	}

	@Override
	public final Snapshot getImage(boolean pPostAction) {
		long start = System.currentTimeMillis();
		long startWait = -1;
		int attempt = 0;
		// A post-action call does not raise the request flag, so it returns only after something
		// else has set imageRequested; any other call raises the flag here.
		if (!pPostAction) {
			imageRequested.set(true);
		}
		startWait = System.currentTimeMillis();
		while (latestImage.get() == null || !imageRequested.get()) {
			// On timeout the last frame is returned if one exists, even without a completed
			// request; with no frame at all the call fails.
			if ((System.currentTimeMillis() - start) > 15000) {
				log.error("Timeout getting image from the device");
				if (latestImage.get() != null) {
					return new Snapshot(latestImage.get(), frameCounter.get(), deviceInfo.toString());
				}
				throw new RuntimeException("Timeout getting image from the device");
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new RuntimeException("Interrupted while waiting for image from the device", ie);
				}
				attempt++;
				continue;
			}
		}
		if (attempt > 0) {
			log.warn("Delay in wait for image change: " + (System.currentTimeMillis() - startWait));
		}
		// Clearing the flag means a following post-action call waits until the flag is raised
		// again.
		imageRequested.set(false);
		return new Snapshot(latestImage.get(), frameCounter.get(), deviceInfo.toString());
	}

	@Override
	public final void close() {
		running.set(true);
	}

	/**
	 * Fills the whole buffer from the stream and marks the image as ready.
	 */
	static void readFully(WPScreenReaderLocal pReader, byte[] pBuffer, InputStream pStream) throws IOException {
		int read;
		// The loop repeats because one read may return fewer bytes than asked; it ends only when
		// the buffer is full, and end of stream before that throws.
		for (int offset = 0; offset != pBuffer.length; offset += read) {
			if ((read = pStream.read(pBuffer, offset, pBuffer.length - offset)) < 0) {
				throw new RuntimeException("Fail to read buffer");
			}
		}
		pReader.imageReady = true;
	}

	/**
	 * Always clears imageReady and returns false, whatever pValue is.
	 */
	static boolean resetImageReady(WPScreenReaderLocal pReader, boolean pValue) {
		pReader.imageReady = false;
		return false;
	}
}
