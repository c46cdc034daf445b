package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.image.ImageOptions;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Streams screenshots from the device over a socket and passes them to the listener.
 * Clients are cached by the device serial number.
 */
public class ScreenshotClient implements ScreenStreamListenerApi, Runnable {
	private static final Logger _log = LoggerFactory.getLogger(ScreenshotClient.class);
	private DeviceInfoImpl deviceInfo;
	private Socket socket;

	private volatile boolean alive;

	private DeviceSettings settings;

	private ScreenListener listener;

	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("PSC-"));

	// Clients are keyed by the device serial number.
	private static Map<String, ScreenshotClient> cache = new ConcurrentHashMap<>();

	private final Future<?> task;

	private final IosXCAutomationDevice qualityControl;

	// We track the capture rate for reporting purposes.
	private int captureCount = 0;
	private long windowStart = System.currentTimeMillis();
	private long byteCount = 0;

	// If scale is higher than 1 we will reduce the screenshot size by the
	// respective factor.
	private volatile int scale = 1;

	private static Lock cacheLock = new ReentrantLock();

	/**
	 * Constructor that accepts a supplier for a socket to use.
	 *
	 * @param supplier - A socket supplier from which the socket is taken.
	 * @param deviceInfo - device information for adding to the map
	 * @param qualityControl - An instance of the quality controller.
	 */
	@SneakyThrows
	private ScreenshotClient(Supplier<Socket> supplier, DeviceInfoImpl deviceInfo, IosXCAutomationDevice qualityControl) {
		this.deviceInfo = deviceInfo;
		this.settings = new DeviceSettings(50L, deviceInfo);
		this.socket = supplier.get();
		// A stalled device makes a read fail with a timeout after 30 seconds, which the run loop
		// treats as an I/O error and closes the client.
		this.socket.setSoTimeout(30000);
		this.alive = true;
		this.qualityControl = qualityControl;

		// Set up the device settings.
		applyFrameRate(settings.get());

		// Submitted last, so the worker thread starts only after every field above is set.
		this.task = executor.submit(this);
	}

	/**
	 * Disconnects the {@link ScreenshotClient} for a device with the given identifier.
	 * @param deviceInfo The {@link DeviceInfoImpl}.
	 */
	public static void disconnect(DeviceInfoImpl deviceInfo) {
		// Eagerly acquire lock for cache.
		ScreenshotClient toClose = null;
		cacheLock.lock();
		try {
			// The entry is removed even when its client is already closed; only a live client gets
			// closed here.
			toClose = cache.remove(cacheKey(deviceInfo));
			if (null != toClose && toClose.isReady()) {
				toClose.close();
			}
		} finally {
			cacheLock.unlock();
		}
	}

	/**
	 * Return the cache key for the device based on its serial number.
	 * @param deviceInfo The {@link DeviceInfoImpl}.
	 * @return The cache key.
	 */
	private static String cacheKey(DeviceInfoImpl deviceInfo) {
		if (null == deviceInfo) {
			_log.warn("Got null deviceInfo when asking for cache key - returning empty string.");
			throw new InternalException(null, "Device info was null.", InternalException.INTERNAL_ERROR);
		}
		return deviceInfo.getSerialNumber();
	}

	/**
	 * Connects through the given iOS bridge.
	 * @param bridge The bridge.
	 * @param deviceInfo The {@link DeviceInfoImpl}.
	 * @param qualityControl An {@link IosXCAutomationDevice} instance to be able to adjust the quality.
	 * @return A {@link ScreenshotClient} instance.
	 */
	public static ScreenshotClient connectBridge(IosDevice bridge, DeviceInfoImpl deviceInfo, IosXCAutomationDevice qualityControl) {
		return getOrCreate(() -> {
			try {
				return bridge.getBridgeSocket(Service.XCTEST_IMAGES);
			} catch (Exception e) {
				throw new InternalException(e,
					"Failed to create connection with screenshot supplier",
					InternalException.DEVICE_INTERACTION);
			}
		}, deviceInfo, qualityControl);
	}

	/**
	 * Returns the cached client for the device, or creates and caches a new one.
	 *
	 * @param socketSupplier - a socket supplier from which the socket is taken.
	 * @param deviceInfo - device information for caching of the key based on its ESN.
	 * @param qualityControl - an instance of the quality controller.
	 * @return A screenshot client.
	 */
	public static ScreenshotClient getOrCreate(Supplier<Socket> socketSupplier, DeviceInfoImpl deviceInfo, IosXCAutomationDevice qualityControl) {
		// Eagerly acquire lock.
		ScreenshotClient result = null;
		cacheLock.lock();
		try {
			ScreenshotClient entry = cache.get(cacheKey(deviceInfo));
			// A cached client that is no longer alive is closed and replaced, so a caller never
			// gets a dead client back.
			if (null != entry && entry.isReady()) {
				result = entry;
			} else {
				if (null != entry) {
					entry.close();
					entry = null;
				}
			}
			if (null == entry) {
				// Entry is null (or did not match criteria).
				// Construct a new client and put it in the cache.
				result = new ScreenshotClient(socketSupplier, deviceInfo, qualityControl);
				cache.put(cacheKey(deviceInfo), result);
			}
		} finally {
			cacheLock.unlock();
		}

		return result;
	}

	/**
	 * Returns true if there is an active {@link ScreenshotClient} for the device.
	 * @param deviceInfo Device information for caching of the key based on its ESN.
	 * @return True if there is an active {@link ScreenshotClient} for the device, false otherwise.
	 */
	static public boolean isActive(DeviceInfoImpl deviceInfo) {
		cacheLock.lock();
		try {
			String key = cacheKey(deviceInfo);
			if (!cache.containsKey(key)) {
				return false;
			} else {
				return cache.get(key).isReady();
			}
		} finally {
			cacheLock.unlock();
		}
	}

	@Override
	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	/**
	 * Set the image scale of the client for the given serial number.
	 */
	public static void setScale(int scale, String serialNumber) {
		cacheLock.lock();
		try {
			// Get the client by its serial number.
			ScreenshotClient client = cache.get(serialNumber);
			if ((null == client) || !client.isReady()) {
				throw new InternalException(null, "Failed to set scale factor to device with serial number: " + serialNumber, InternalException.INTERNAL_ERROR);
			}
			// The worker reads this on the next frame. A value of 1 or less leaves frames at full
			// size.
			client.scale = scale;
		} finally {
			cacheLock.unlock();
		}
	}

	@Override
	public void close() {
		// Cleared first so that I/O errors caused by closing the socket are not logged as warnings
		// by the run loop.
		alive = false;
		_log.info("PSC for " + deviceInfo.getSerialNumber() + " is closing.");
		IOUtils.closeQuietly(socket);
		if (null != listener) {
			// A null screen tells the listener that the stream has ended.
			listener.newScreen(null);
		}
		// Attempt to cancel the task.
		if (null != this.task) {
			// Interrupts the worker. close may also run on the worker itself, from the run loop.
			this.task.cancel(true);
		}
	}

	@Override
	public boolean isReady() {
		return alive;
	}

	@Override
	public void setQuality(int quality) {
		// Ignored when there is no quality controller or the client is closed.
		if (null != qualityControl && isReady()) {
			qualityControl.setQuality(quality);
		}
	}

	@Override
	public void setTimeout(long timeout) {
		// The timeout is also the frame interval sent to the quality controller. Once the client
		// is closed it is only stored.
		settings.set(timeout);
		applyFrameRate(timeout);
	}

	private void applyFrameRate(long interval) {
		if (null != qualityControl && isReady()) {
			qualityControl.setImageRate(interval);
		}
	}

	/**
	 * Request/response loop: each round writes the request bytes, then reads a 4-byte
	 * little-endian size followed by exactly that many image bytes. The loop ends once the client
	 * is closed, the socket is closed or the thread is interrupted.
	 */
	@Override
	public void run() {
		byte dataToPaltiel[] = new byte[] {0x01, 0x00, 0x00, 0x00, ((byte)125)};

		BufferedImage image;

		byte allImageSize[] = new byte[4];
		_log.info("PSC for " + cacheKey(deviceInfo) + " started running.");
		while (isReady() && !socket.isClosed()  && !Thread.currentThread().isInterrupted()) {
			try {
				socket.getOutputStream().write(dataToPaltiel);
			} catch (IOException e) {
				if (alive)
					_log.warn("PSC for " + cacheKey(deviceInfo)+ " Could not write image request", e);
				close();
				break;
			}
			try {
				IOUtils.readFully(socket.getInputStream(), allImageSize);
				// For example, the size bytes 00 10 00 00 give 0x1000 = 4096 bytes.
				int allImageSizeInt = ByteBuffer.wrap(allImageSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (allImageSizeInt < 0) {
					_log.warn("PSC for " + deviceInfo.getSerialNumber() + " Image size of negative number was received");
					// No body is read for a negative size. The next round sends a new request.
					continue;
				}
				ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
				long received = IOUtils.copyLarge(socket.getInputStream(), imageBytes, 0, allImageSizeInt);
				// copyLarge stops early only when the stream ends, so a short count means a
				// truncated frame. The EOFException closes the client through the IOException
				// handler below.
				if (received < allImageSizeInt) {
					throw new EOFException("Unexpected end of image data: expected " + allImageSizeInt + " bytes, got " + received);
				}
				byte bufferForTest[] = imageBytes.toByteArray();
				if (allImageSizeInt == 0) {
					_log.warn("PSC for " + deviceInfo.getSerialNumber() + " Image size of 0 was received will asked image again.");
					continue;
				}

				image = ImageIO.read(new ByteArrayInputStream(bufferForTest));

				BufferedImage imageToEmit = image;
				if (this.scale > 1){
					imageToEmit = ImageUtils.downscale(imageToEmit, this.scale);
				}

				// Counts the encoded bytes as received, before any downscaling.
				recordCapture(bufferForTest.length);
				publish(ImageUtils.applyOptions(imageToEmit, imageParams));
			} catch (IOException e1) {
				if (alive){
					_log.warn("PSC for " + deviceInfo.getSerialNumber() + " Could not read image response", e1);
				}
				// No break is needed: close clears alive, so the loop condition ends the loop.
				close();
			} catch (Throwable t) {
				_log.error("PaltielXScreenshotClient got Exception: ", t);
				close();
				// Rethrown so the failure ends the worker and is kept in the Future.
				throw t;
			}
		}
	}

	/**
	 * Record image capture for performance tracking.
	 * @param count Image size.
	 */
	private void recordCapture(int count) {
		// Stats are kept per window of a little over two minutes, then written to deviceInfo and
		// reset.
		captureCount++;
		byteCount += (long)count;
		if (System.currentTimeMillis() - windowStart > TimeUnit.MINUTES.toMillis(2)) {
			// The divisor assumes a 120 second window. For example, 120 frames of 100,000 bytes
			// give 12,000,000 / 120 = 100,000 bytes/sec, and 100,000 / 1024 = 97 KB/sec after
			// integer division.
			long bytesPerSecond = byteCount / 120;
			long kbytesPerSecond = bytesPerSecond / 1024;
			_log.debug("PSC for " + deviceInfo.getSerialNumber() + " total capture count (120 sec): " + captureCount + ", byte/sec: " + bytesPerSecond);		
			
			windowStart = System.currentTimeMillis();
			deviceInfo.setScreenFrameCount(captureCount);
			deviceInfo.setScreenKbPerSecond(kbytesPerSecond);
			deviceInfo.setScreenStatsTime(windowStart);
			captureCount = 0;
			byteCount = 0;
		}
	}

	private void publish(BufferedImage image) {
		// Read the listener once, so a concurrent change cannot null it between check and call.
		ScreenListener _listener = this.listener;
		if (null != _listener) {
			_listener.newScreen(image);
		}
	}

    /**
     * Shared options applied to every emitted frame. Landscape rotation is turned off.
     */
    static final Hashtable<String, Object> imageParams = new Hashtable<>(1);

    static {
        ImageOptions.ROTATE_IN_LANDSCAPE.put(imageParams, Boolean.FALSE);
    }
}
