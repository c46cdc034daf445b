/*
 * Keeps one screen-capture reader per device serial and runs its capture loop on a shared thread
 * pool. create swaps out any earlier reader for the same serial, the constructor enables developer
 * mode and opens a native screenshot handle in init, and a ScreenshotLoop repeatedly fetches
 * frames, stores the latest image and pushes it to the listener. The lock keeps close from freeing
 * the native handle while a capture is using it.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.IOException;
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

import org.apache.log4j.Logger;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.NamedThreadFactory;

/**
 * Captures screen images from a device through the native screenshot service.
 */
public class ScreenshotReader implements ScreenStreamListenerApi {

	String deviceSerial;
	AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);

	static final Logger log = LoggerFactory.getLogger(ScreenshotReader.class);
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
	private Future<?> task = null;
	ScreenListener screenListener;
	Lock lock = new ReentrantLock(false);

	/**
	 * Counts consecutive loop failures; the loop resets it after each good frame and reinitializes
	 * only when it reaches 1.
	 */
	int errorCount = 0;
	private ScreenshotLoop loop = null;
	private static AtomicLong idCounter = new AtomicLong(0);
	private long id = -1;
	DeviceSettings throttle;
	/**
	 * Current reader per device serial, read and changed only under registryLock.
	 */
	private static HashMap<String, ScreenshotReader> readers = new HashMap<>();

	ExperideviceLibrary$experi_screenshotr_t screenshotHandle = null;
	/**
	 * -1 makes the loop capture through ScreenGrabber; any other value is passed to captureImage
	 * as the compression quality.
	 */
	int quality = -1;
	Double screenScale = null;

	private static Lock registryLock = new ReentrantLock();

	@Override
	public void setListener(ScreenListener listener) {
		screenListener = listener;
	}

	private ScreenshotReader(String path, int imgQuality) {
		this.deviceSerial = path;
		this.quality = imgQuality;
		id = idCounter.incrementAndGet();
		throttle = new DeviceSettings(500, path);
		// init may throw, so a reader whose device cannot be prepared is never returned;
		// screenScale stays null when the device manager has no such serial.
		init();
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber(path);
		if (device != null)
			screenScale = device.getScreenScale();
	}

	public static ScreenshotReader create(String deviceSerial, int quality) {
		registryLock.lock();
		try {
			// An existing reader for this serial is only told to stop; its loop closes it when it
			// exits. If the new constructor throws, the old reader stays removed and nothing is
			// registered.
			if (readers.containsKey(deviceSerial)) {
				ScreenshotReader oldReader = readers.remove(deviceSerial);
				oldReader.loop.setStop();
				log.info("Titan " + oldReader.id + " was removed and stopped");
			}
			ScreenshotReader rd = new ScreenshotReader(deviceSerial, quality);
			readers.put(deviceSerial, rd);
			return rd;
		} finally {
			registryLock.unlock();
		}
	}

	final void init() {
		if (!DeveloperMode.enable(deviceSerial)) {
			throw new IllegalStateException("Could not setup development mode on device " + deviceSerial);
		}
		PointerByReference dict = new PointerByReference();
		int retval = ExperideviceLibrary.create_experishotr(deviceSerial, dict);
		if (retval != 0) {
			throw new RuntimeException("Could not create connection to device screen, error code: " + retval);
		}
		screenshotHandle = new ExperideviceLibrary$experi_screenshotr_t(dict.getValue());
		loop = new ScreenshotLoop(this);
		// The loop starts before the constructor reads screenScale, so its first frames may see it
		// null.
		task = executor.submit(loop);

	}

	@Override
	public void close() {
		log.info("Closing image reader for " + deviceSerial);
		if (loop != null) {
			loop.setStop();
			log.info("Titan " + id + " set to stop");
		}
		// cancel(false) does not interrupt the loop thread; the stop flag set above is what ends
		// it.
		if (task != null)
			task.cancel(false);
		// The listener receives a null screen when the reader closes.
		if (screenListener != null)
			screenListener.newScreen(null);
		lock.lock();
		try {
			if (screenshotHandle != null) {
				ExperideviceLibrary.clean_experishotr(screenshotHandle);
				screenshotHandle = null;
			}
		} finally {
			lock.unlock();
		}

	}

	@Override
	public boolean isReady() {
		// loop is always set here because the constructor runs init, which creates it.
		return !loop.isStop();
	}

	@Override
	public void setTimeout(long timeout) {
		throttle.set(timeout);
	}

	@Override
	public void setQuality(int quality) {
		// Quality is fixed at creation; this call only logs.
		log.warn("setImageQuality method not implemented");
	}

	BufferedImage captureImage(int quality) throws IOException {
		int retval = 0;
		PointerByReference ptr = new PointerByReference();
		LongBuffer sizeRef = LongBuffer.allocate(1);
		Pointer data = null;
		long startShot = System.currentTimeMillis();
		lock.lock();
		try {
			if (screenshotHandle != null) {
				retval = ExperideviceLibrary.get_one_compressed_screen(screenshotHandle, ptr, sizeRef, quality);
			} else {
				// A closed reader reports -1, which then takes the same error path as a native
				// failure.
				retval = -1;
			}
		} finally {
			lock.unlock();
		}
		long endShot = System.currentTimeMillis();
		if (endShot - startShot > 2000)
			log.warn("taking screenshot from device " + deviceSerial + " took " + (endShot - startShot) + " milliseconds");
		byte[] enc;
		try {
			if (retval != 0) {
				log.error("Screenshot for " + deviceSerial + " returned error code : " + retval);
				throw new RuntimeException("Could not acquire image from device, error code: " + retval);
			}
			data = ptr.getValue();
			// The native size is narrowed to int; the native buffer is freed in finally even when
			// the call failed.
			int len = new Long(sizeRef.get()).intValue();
			enc = data.getByteArray(0, len);
		} finally {
			ExperideviceLibrary.experifree(data);
		}
		// ImageIO.read returns null when no installed reader recognizes the bytes.
		return ImageIO.read(new ByteArrayInputStream(enc));
		
	}
	
	
	 /**
	  * Redraws the image into a premultiplied ARGB buffer with ColorConvertOp; if conversion
	  * throws, the original image is returned unchanged.
	  */
	 public static final BufferedImage toBgr(BufferedImage orig) {
		  BufferedImage bgr = orig;
		  try{
		   BufferedImage converted = new BufferedImage(orig.getWidth(), orig.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
		   ColorConvertOp op = new ColorConvertOp(null);

		      op.filter(orig, converted);
		      bgr = converted;
		  }catch (Exception e) {
			log.warn("Exception " + e + " converting image");
		}
		
		  return bgr;
		}

}
