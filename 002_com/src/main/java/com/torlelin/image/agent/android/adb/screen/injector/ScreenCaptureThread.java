/*
 * Runs a capture loop on its own thread. Each pass pulls an Android screen frame from one of
 * several sources: a UiAutomatorDriver collector, a socket-based AndroidScreenReader or the
 * TextLine capturer, or a ddmlib screenshot. Both handler methods update orientation from the
 * device settings, apply an optional red/blue swap and a rotation, then store the image and its
 * size. They then wake any setRotated waiter and either schedule a Swing task or mark the frame
 * ready. The run loop numbers each handled frame and pushes a Snapshot to ListenerRegistry.
 * Meanwhile waitForImage and getPreferredSize poll the shared image, imageReady and size fields
 * from other threads.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.RawImage;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.ListenerRegistry;
import com.torlelin.device.SocketFactory2;
import com.torlelin.device.UiAutomatorDriver;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.Snapshot;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;

import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ScreenCaptureThread extends Thread {

	private static Logger _log = Logger.getLogger(KeyCodeMapper.class);	
	private static Logger log = LoggerFactory.getLogger(ScreenCaptureThread.class);	
	
	volatile BufferedImage image;
	private int imageIndex = 0;
	/**
	 * Set when a frame is available to waitForImage and cleared on each of its returns, so a dump
	 * call waits for a frame newer than the last one it got.
	 */
	volatile boolean imageReady = false;
	/**
	 * Mutated in place by the handlers, so the object returned by getPreferredSize keeps tracking
	 * later frames.
	 */
	Dimension size;
	private IDevice device;
	boolean rotated = false;
	FrameListener listener = null;
	boolean stop = false;
	private Rotation portraitRotation = Rotation._0;
	private Rotation landscapeRotation = Rotation._270;
	boolean useScreenReader = false;
	boolean useTransport = false;
	private AndroidScreenReader screenReader = null;
	private boolean readerDisabled = false;
	private SocketFactory2 forwarder;
	TextLine capturer;
	private String bufferName;
	AbstractAndroidDevice deviceContext;
	public boolean swapRedBlue = false;
	UiAutomatorDriver screenCollector = null;

	/**
	 * Only the ADB path stamps this, so the capture throttle measures from the last ADB
	 * screenshot.
	 */
	private long lastCaptureTime = 0;
	private long countWindowStart = 0;
	
	
	/**
	 * The screen size goes to DeviceInfoCache once per thread, taken from the first handled frame.
	 */
	private boolean sizeReported = false;
	/**
	 * Cleared by run before each capture and set by the handlers, so run counts and publishes only
	 * captures that produced an image.
	 */
	private boolean frameHandled = false;

	public ScreenCaptureThread(IDevice device, SocketFactory2 forwarder, String bufferName, boolean transportMode, AbstractAndroidDevice deviceContext, boolean swapRedBlue) {
		super("Screen capture");
		this.bufferName = bufferName;
		this.device = device;
		this.capturer = new TextLine(device, transportMode, deviceContext);
		this.forwarder = forwarder;

		image = null;
		size = new Dimension();
		this.deviceContext = deviceContext;
		this.swapRedBlue = swapRedBlue;
	}

	/**
	 * With dump false the ready flag is forced on, so the call returns as soon as any image
	 * exists. With dump true it waits for a frame marked ready since the last call. It polls every
	 * 20 ms and ignores interrupts. After 20 s it returns the last image if there is one,
	 * otherwise it throws RuntimeException.
	 */
	public final Snapshot waitForImage(boolean dump) {
		int i = 0;
		long start = System.currentTimeMillis();
		if (!dump)
			imageReady = true;
		while (image == null || !imageReady) {
			if (System.currentTimeMillis() - start > 20000) {
				LoggerFactory.getLogger(getClass()).debug("Timeout getting image from the device");
				if (image != null) {
					return new Snapshot(image, imageIndex,deviceContext == null ? null : deviceContext.toString());
				}
				throw new RuntimeException("Timeout getting image from the device");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			i++;
		}
		if (i > 0) {
			System.err.print(".");
		}
		// The handlers hold this monitor, so the image read here is never one they are still
		// swapping or rotating.
		synchronized (this) {
			imageReady = false;
			return new Snapshot(image, imageIndex,deviceContext == null ? null :deviceContext.toString());
		}
	}
	
	/**
	 * Polls every 20 ms until a frame has set a size; after 15 s it gives up and returns the still
	 * empty 0x0 Dimension.
	 */
	public final Dimension getPreferredSize() {
		long start = System.currentTimeMillis();
		while (size.getHeight() == 0d && size.getWidth() == 0d) {
			if (System.currentTimeMillis() - start > 15000){
				_log.debug("Get dimension timeout");
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		return size;
	}

	/**
	 * Stops on stop, on a false capture, on interruption of a channel, or on the 11th exception.
	 * The exception count is consecutive: a handled frame resets it.
	 */
	public void run() {
		long start = System.currentTimeMillis();
		int count = 0;
		int exceptionCount = 0;
		final int MAX_EXCEPTIONS = 10;
		do {
			try {
				frameHandled = false;
				boolean captured = captureFrame();
				// The once-a-minute count log runs before the captured test, so it can fire on the
				// pass that ends the loop.
				if (System.currentTimeMillis() - start > 60000) {
					String deviceS =  deviceContext!= null?deviceContext.getDeviceName().toString():"";
					countWindowStart =0;
					log.info(deviceS + ": total capture count (60 sec): " + count);
					count = 0;
					start = System.currentTimeMillis();

				}
				if (!captured)
					break;
				// A capture that yielded no image, such as no device or a null screenshot, is not
				// counted; continue in a do-while still checks stop.
				if (!frameHandled)
					continue;
				exceptionCount = 0;
				count++;
				// The index rises only after the handler stored the frame, so the Snapshot below
				// carries the new index.
				imageIndex++;
				ListenerRegistry.getInstance().notifyListeners(new Snapshot(image, imageIndex,deviceContext == null ? null : deviceContext.toString()));
			} catch (ClosedByInterruptException e) {
				break;
			} catch (Exception e) {
				if (exceptionCount >= MAX_EXCEPTIONS)
					break;
				_log.warn("Exception fetching image: " + e.toString());
				exceptionCount++;
			}
		} while (!stop);
	}

	/**
	 * Returns false only when a sleep is interrupted, which makes run stop; true means keep
	 * looping, whether or not a frame was handled. Sources are tried in order: collector, then
	 * screen reader, then ADB screenshot.
	 */
	private boolean captureFrame() throws Exception {
		// With no device it idles 100 ms and reports true, so the loop keeps waiting for one.
		if (device == null) {
			LoggerFactory.getLogger(getClass()).debug("Device is not ready");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
			return true;
		}

		// limit capturing to about three frames per second
		final int CAPTURE_PERIOD_MS = (int) (1000f * (1f / 3f));
		// CAPTURE_PERIOD_MS is 333, so if the last ADB capture was 100 ms ago this sleeps 233 ms;
		// a negative result skips the sleep.
		long sleepPeriod = CAPTURE_PERIOD_MS - (System.currentTimeMillis() - lastCaptureTime);
		if (sleepPeriod > 0)
			Thread.sleep(sleepPeriod);

		// A null image from the collector falls through to the other sources.
		if (screenCollector != null) {
			ImageHolder holder = screenCollector.captureScreen(10000);
			if (holder.image != null) {
				handleImage(holder.image);
				return true;
			}
		}
		if (useScreenReader) {
			if (useTransport) {
				// handleRawImage takes either a RawImage or a BufferedImage, so whatever the
				// capturer returns is passed straight on.
				handleRawImage(capturer.capture());
				return true;

			} else {
				// The reader is built lazily. If starting its server fails, the binary is pushed
				// to the device and the start is tried once more.
				if (screenReader == null) {
					screenReader = new AndroidScreenReader(device, forwarder, bufferName);
					try {
						screenReader.startServer();
					} catch (Exception e) {
						screenReader.pushServer();
						screenReader.startServer();
					}
				}
				BufferedImage screen = null;
				try{
					// Locking the device keeps this socket read from overlapping the ADB
					// screenshot below.
					synchronized(device){
						screen = screenReader.readFrame();
					}
				}catch(Exception e){
					screenReader = new AndroidScreenReader(device, forwarder, bufferName);
					screenReader.startServer();
					synchronized(device){
						screen = screenReader.readFrame();		
					}
				}
				handleImage(screen);
				return true;
			}
		}
		RawImage img = null;
		synchronized (device) {
			lastCaptureTime = System.currentTimeMillis();
			img = device.getScreenshot();
		}
		
		// A null screenshot leaves frameHandled false, so run does not publish anything.
		if (img != null) {
			handleRawImage(img);
		} else {
			LoggerFactory.getLogger(getClass()).debug("Failed getting screenshot through ADB ok");
		}
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the flag, then waits up to 2 s on this monitor; a handler's notify can end the wait
	 * early. The handlers overwrite rotated from the orientation settings, so this value lasts
	 * only until the next frame.
	 */
	public final synchronized void setRotated(boolean rotated) {
		this.rotated = rotated;
		try {
			wait(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts a ddmlib RawImage, decoded pixel by pixel, or a BufferedImage used as is. In both
	 * cases the orientation settings are updated from the unrotated dimensions.
	 */
	private synchronized void handleRawImage(Object riw) {
		if (riw instanceof RawImage) {
			deviceContext.screenInjectorSettings.updateOrientation(deviceContext, this, ((RawImage) riw).width, ((RawImage) riw).height);
			rotated = deviceContext.screenInjectorSettings.isRotated();
			RawImage rawImage = (RawImage) riw;
			int index = 0;
			// Bytes per pixel from bits per pixel: 32 bpp steps 4 bytes, 16 bpp steps 2.
			int indexInc = rawImage.bpp >> 3;
			int width = rawImage.width;
			int height = rawImage.height;

			// The previous buffer is reused only when its width and height equal this frame's.
			boolean resized = false;
			if (image == null) {
				resized = true;
			} else if ((image.getHeight() != height) || (image.getWidth() != width)) {
				resized = true;
			}
			if (resized) {
				image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			}

			for (int y = 0; y < rawImage.height; y++) {
				for (int x = 0; x < rawImage.width; x++, index += indexInc) {
					int value = rawImage.getARGB(index);
					// Alpha is dropped because the target is TYPE_INT_RGB.
					value = value & 0xFFFFFF;
					// The swap keeps green and exchanges the outer bytes despite the local names:
					// 0x112233 becomes 0x332211.
					if (swapRedBlue) {
						int blue = value & 0xFF00;
						int r = value >> 16 & 0xFF;
						int g = (value & 0xFF) << 16;
						value = blue | r | g;
					}
					image.setRGB(x, y, value);
				}
			}
		} else {
			image = (BufferedImage) riw;
			deviceContext.screenInjectorSettings.updateOrientation(deviceContext, this, image.getWidth(), image.getHeight());
			rotated = deviceContext.screenInjectorSettings.isRotated();
			if (swapRedBlue) {
				BufferedImage resultImage = new BufferedImage(image.getWidth(), image.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				// Here x walks rows and y walks columns, so getRGB(y, x) still reads column y of
				// row x.
				for (int x = 0; x < image.getHeight(); x++) {
					for (int y = 0; y < image.getWidth(); y++) {
						int value = image.getRGB(y, x);
						value = value & 0xFFFFFF;
						int blue = value & 0xFF00;
						int r = value >> 16 & 0xFF;
						int g = (value & 0xFF) << 16;
						value = blue | r | g;
						resultImage.setRGB(y, x, value);
					}
				}
				image = resultImage;
			}
		}
		if (deviceContext.getScreenInjector().isInjecting() != rotated)
			deviceContext.getScreenInjector().setInjecting(rotated);

		// Landscape frames use landscapeRotation (default 270) and portrait frames use
		// portraitRotation (default 0); size is taken after rotating.
		image = ImageUtils.rotate2(image, rotated ? landscapeRotation : portraitRotation);
		size.setSize(image.getWidth(), image.getHeight());
		
		//Report device screen dimensions, if not reported yet
		if (!sizeReported){
			// Recorded as width x height after rotation, for example 1080x1920.
			DeviceInfoCache.getInstance().getDeviceInfo(deviceContext).setScreenSize(image.getWidth() + "x" + image.getHeight());
			sizeReported = true;
		}
		
		frameHandled = true;
		// Wakes a thread waiting in setRotated; waitForImage polls and does not depend on this.
		notify();
		// With a listener, the ready flag is left to the Swing task; without one, the frame is
		// marked ready here.
		if (listener != null) {
			SwingUtilities.invokeLater(new FrameDeliveryTask(this));
		} else {
			imageReady = true;
		}
	}

	

	/**
	 * Same pipeline as the BufferedImage branch of handleRawImage, but delivery goes through
	 * FrameNotifyTask instead of FrameDeliveryTask.
	 */
	private synchronized void handleImage(BufferedImage imageIn) {
		deviceContext.screenInjectorSettings.updateOrientation(deviceContext, this, imageIn.getWidth(), imageIn.getHeight());
		rotated = deviceContext.screenInjectorSettings.isRotated();
		this.image = imageIn;
		if (swapRedBlue) {
			BufferedImage resultImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < image.getHeight(); x++) {
				for (int y = 0; y < image.getWidth(); y++) {
					int value = image.getRGB(y, x);
					value = value & 0xFFFFFF;
					int blue = value & 0xFF00;
					int r = value >> 16 & 0xFF;
					int g = (value & 0xFF) << 16;
					value = blue | r | g;
					resultImage.setRGB(y, x, value);
				}
			}
			image = resultImage;
		}
		if (deviceContext.getScreenInjector().isInjecting() != rotated)
			deviceContext.getScreenInjector().setInjecting(rotated);
		image = ImageUtils.rotate2(image, rotated ? landscapeRotation : portraitRotation);
		size.setSize(image.getWidth(), image.getHeight());
		//Report device screen dimensions, if not reported yet
		if (!sizeReported){
			DeviceInfoCache.getInstance().getDeviceInfo(deviceContext).setScreenSize(image.getWidth() + "x" + image.getHeight());
			sizeReported = true;
		}
		
		frameHandled = true;
		notify();
		if (listener != null) {
			SwingUtilities.invokeLater(new FrameNotifyTask(this));
		} else {
			imageReady = true;
		}
	}

	/**
	 * Null restores the default rotation.
	 */
	public final void setPortraitRotation(Rotation rotation) {
		this.portraitRotation = rotation == null ? Rotation._0 : rotation;
	}

	public final void setLandscapeRotation(Rotation rotation) {
		this.landscapeRotation = rotation == null ? Rotation._270 : rotation;
	}

	/**
	 * Decodes a raw dump file into a RawImage. The first 12 bytes are a little-endian header whose
	 * first two ints are width and height, and pixel data follows at offset 12 at 4 bytes per
	 * pixel.
	 */
	public static void main(final String[] args) throws IOException {
		RawImage image = new RawImage();
		
		File f = new File("c:\\Users\\jdoe\\1234.data");
		FileInputStream infoReader = new FileInputStream(f);
		byte[] imageReadBuffer = IOUtils.toByteArray(infoReader);

		// process image
		byte[] buf = new byte[16];
		System.arraycopy(imageReadBuffer, 0, buf, 0, 12);
		ByteBuffer buffer = ByteBuffer.wrap(buf);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		image.width = buffer.getInt();
		image.height = buffer.getInt();
		image.bpp = 4;
		// For 1080x1920 this is 8,294,400 bytes; the copy below throws if the file holds fewer
		// than 12 plus that many bytes.
		image.size = image.width * image.height * image.bpp;
		Log.d("ddms", "image params: bpp=" + image.bpp + ", size=" + image.size + ", width=" + image.width
				+ ", height=" + image.height);

		byte[] imageData = new byte[image.size];
		System.out.println(imageReadBuffer.length);
		System.out.println(imageData.length);
		
		System.arraycopy(imageReadBuffer, 12, imageData, 0, imageData.length);
		image.data = imageData;
	}
}
