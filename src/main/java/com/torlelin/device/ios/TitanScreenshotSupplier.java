/*
 * Supplies frames from an iOS device through a native screenshot library and keeps the latest
 * supplier for each device serial in a static registry. create stops the loop of any earlier
 * supplier for that serial and builds a new one. Its init enables developer mode, opens a native
 * handle and starts an ImageReaderLoop on a shared pool. The loop calls captureScreen, which
 * fetches one compressed frame under nativeLock and decodes it, and publishes each result through
 * latestImage and listener. close stops the loop, sends the listener a null frame and frees the
 * handle under the same lock.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.device.ios.screenshot.ScreenshotControl;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class TitanScreenshotSupplier implements ScreenshotControl {
	String deviceSerial;
	AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);
	static final Logger _log = com.torlelin.logging.LoggerFactory2.getLogger(TitanScreenshotSupplier.class);
	private static ExecutorService executor = Executors
			.newCachedThreadPool(new com.torlelin.utils.NamedThreadFactory("Titan-"));
	private Future<?> imageReaderFuture = null;
	FrameListener listener;
	/**
	 * Set by init and cleared by close; captureScreen and close read it under nativeLock.
	 */
	ExperideviceLibrary.experi_screenshotr_t nativeHandle = null;
	private Lock nativeLock = new ReentrantLock(false);
	/**
	 * Reset to 0 after each good frame, so it counts consecutive failures of the loop.
	 */
	int errorCount = 0;
	private ImageReaderLoop imageReaderLoop = null;
	private static AtomicLong idCounter = new AtomicLong(0);
	/**
	 * Sequential id, used in logs to tell a replaced supplier from its successor.
	 */
	private long id = -1;
	ImageRateController frameLimiter;
	private static HashMap<String, TitanScreenshotSupplier> instances = new HashMap<>();
	/**
	 * -1 selects the AgentScreenCapture path in the loop; any other value goes to captureScreen as
	 * the ratio.
	 */
	int quality = -1;
	Double imageScale = null;
	
	private TitanScreenshotSupplier(String deviceSerial, Double imageScale, int imageQuality) {
		this.deviceSerial = deviceSerial;
		this.quality = imageQuality;
		id = idCounter.incrementAndGet();
		frameLimiter = new ImageRateController(500, deviceSerial);
		init();
		this.imageScale = imageScale;
	}
	
	private static Lock instancesLock = new ReentrantLock();

	public static TitanScreenshotSupplier create(String deviceSerial, Double imageScale, int imageQuality) {
		// Holding instancesLock makes check, removal and registration one step, so the replaced
		// supplier's loop is told to stop before the new supplier starts.
		instancesLock.lock();
		try {
			if (instances.containsKey(deviceSerial)) {
				TitanScreenshotSupplier existing = instances.remove(deviceSerial);
				existing.imageReaderLoop.setStop();
				_log.info("Titan " + existing.id + " was removed and stopped");
			}
			TitanScreenshotSupplier supplier = new TitanScreenshotSupplier(deviceSerial, imageScale, imageQuality);
			instances.put(deviceSerial, supplier);
			return supplier;
		} finally {
			instancesLock.unlock();
		}
	}


	@Override
	public void setListener(FrameListener screenListener) {
		this.listener = screenListener;
	}

	public static boolean isAvailable() {
		return true;		
	}

	final void init() {		
		// Failing to enable developer mode, or a non-zero native return code, throws, so the
		// constructor and create fail and no loop is started.
		if (!IosUtils.setupDeveloperMode(deviceSerial)) {
			throw new IllegalStateException("Could not setup development mode on device " + deviceSerial);	
		}
		PointerByReference out = new PointerByReference();
		int ret = ExperideviceLibrary.create_experishotr(deviceSerial, out);
		if (ret != 0) {
			throw new RuntimeException("Could not create connection to device screen, error code: " + ret);
		}
		nativeHandle = new ExperideviceLibrary.experi_screenshotr_t(out.getValue());
		imageReaderLoop = new ImageReaderLoop(this);
		this.imageReaderFuture = executor.submit(imageReaderLoop);
	}

	private static long readLong(DataInputStream dis) throws IOException {
		byte[] longBytes = new byte[8];
		dis.readFully(longBytes);
		ByteBuffer bb = ByteBuffer.wrap(longBytes);
		ByteBuffer order = bb.order(ByteOrder.nativeOrder());
		return order.getLong();
	}

	@Override
	public void close() {
		_log.info("Closing image reader for " + deviceSerial);
		if (imageReaderLoop != null) {
			imageReaderLoop.setStop();
			_log.info("Titan " + id + " set to stop");
		}
		if (imageReaderFuture != null) {
			imageReaderFuture.cancel(false);
		}
		if (listener != null) {
			listener.newScreen(null);	
		}
		nativeLock.lock();
		try {
			if (nativeHandle != null) {
				ExperideviceLibrary.clean_experishotr(nativeHandle);
				nativeHandle = null;
			}
		} finally {
			nativeLock.unlock();
		}
	}

	@Override
	public boolean isAlive() {
		return !(imageReaderLoop.isStopped());
	}

	@Override
	public void setTimeout(long frameDelay) {
		frameLimiter.set(frameDelay);
	}

	@Override
	public void setQuality(int qualityValue) {
		_log.warn("setImageQuality method not implemented");
	}
	
	@SneakyThrows
	final BufferedImage captureScreen(int ratio) {
		Pointer screenPtr= null;
		PointerByReference out = new PointerByReference();
		// One-element buffer that receives the compressed frame length from the native call.
		LongBuffer len = LongBuffer.allocate(1);
		int result = -1;
		long begin = System.currentTimeMillis();

		nativeLock.lock();
		try {
			// With a null handle, as after close, result stays -1 and the capture throws below.
			if (nativeHandle != null) {
				result = ExperideviceLibrary.get_one_compressed_screen(nativeHandle, out, len, ratio);
	        }
		} finally {
			nativeLock.unlock();
		}
		long end = System.currentTimeMillis();
		// Captures that take over 2 seconds are only logged, not failed.
		if (end - begin > 2000) {
			_log.warn("taking screenshot from device " + deviceSerial + " took " + (end - begin) + " milliseconds");
		}
		try {
			if (result != 0) {
				_log.error("Screenshot for " + deviceSerial + " returned error code : " + result );
				throw new RuntimeException("Could not acquire image from device, error code: " + result);
			}
			screenPtr = out.getValue();
	        // The native length is narrowed to int, and the bytes are copied into Java memory
	        // before finally frees the native buffer.
	        int screenLen = new Long(len.get()).intValue();
	        byte[] screenBytes = screenPtr.getByteArray(0, screenLen);
	        // ImageIO returns null when no reader recognises the bytes; @SneakyThrows lets its
	        // IOException escape unchecked.
	        BufferedImage image = ImageIO.read(new ByteArrayInputStream(screenBytes));
	    	return image;
		} finally {
			ExperideviceLibrary.experifree(screenPtr);
		}
	}
	
	/**
	 * Draws the input into a new TYPE_INT_ARGB image through ColorConvertOp. Any exception,
	 * including one from a null input, is logged and the input is returned unchanged.
	 */
	public static final BufferedImage convertToRgb(BufferedImage nativeResult) {
		try {
			BufferedImage incomingImage = nativeResult;
			BufferedImage converted = new BufferedImage(incomingImage.getWidth(), incomingImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
			ColorConvertOp op = new ColorConvertOp(null);
			op.filter(incomingImage, converted);
			return converted;
		} catch (Exception e) {
			_log.warn("Exception " + e + " converting image");
		}
		return nativeResult;
	}

}
