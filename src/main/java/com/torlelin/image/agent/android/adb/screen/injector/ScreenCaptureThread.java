/*
 * Runs a background capture loop that keeps the latest screen frame of one Android device. Each
 * pass tries the minicap client first when the screen is on and a client is set, then the
 * instrumented AutomatorInjector, then a raw ADB screenshot on rooted devices. Every accepted
 * frame can have its red and blue channels swapped and is rotated to match the orientation in the
 * screen settings. It is then published through volatile fields that waitForImage, getImageSize
 * and waitForOrientation poll from other threads. Each success bumps imageIndex and fires a
 * capture event, and close ends the loop, which then fires a disconnection event.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.TimeoutException;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ImageInfo;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.Waiter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ScreenCaptureThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(ScreenCaptureThread.class);
	
	/**
	 * Latest published frame, null until the first frame; validateOrientation replaces it and
	 * waitForImage never returns before it is non-null.
	 */
	private volatile BufferedImage image;
	/**
	 * Advanced in run each time captureFrame returns true, and paired with image in every
	 * DeviceScreen so consumers can tell frames apart.
	 */
	private int imageIndex = 0;
	/**
	 * Set by validateOrientation after a frame is stored and cleared by waitForImage, so a waiting
	 * caller gets a frame newer than the last one it took.
	 */
	private volatile boolean frameReady = false;
	/**
	 * Updated in place with setSize, so the Dimension handed out by getImageSize changes as later
	 * frames arrive.
	 */
	private Dimension size;
	private AndroidDevice device;
	/**
	 * Written by setLandscape, processRawImage and validateOrientation; waitForOrientation polls
	 * it against the wanted orientation.
	 */
	private boolean landscape;
	private volatile boolean stop = false;

	/**
	 * Rotation applied in validateOrientation when a frame is wider than tall while the settings
	 * say portrait; rotatedRotation covers the opposite case.
	 */
	private Rotation defaultRotation = Rotation._0;
	private Rotation rotatedRotation = Rotation._270;
	private boolean paused = false;
	private AndroidDeviceController deviceConfig;
	private boolean redToBlue = false;
	
	private AutomatorInjector imageProvider = null;
	private MinicapClient minicapCollector;
	
	/**
	 * True only while the last stored frame matched the settings' orientation; waitForOrientation
	 * consumes it and resets it to false.
	 */
	private AtomicBoolean orientationCorrect = new AtomicBoolean(false);

	public ScreenCaptureThread(AndroidDevice device, AndroidDeviceController deviceConfig, boolean redToBlue) {

		super("Screen capture - " + device.getSerialNumber());

		this.landscape = false;
		this.device = device;
		this.image = null;
		this.size = new Dimension();
		this.deviceConfig = deviceConfig;
		this.redToBlue = redToBlue;
		
	}

	public void setRedToBlue(boolean redToBlue) {
		this.redToBlue = redToBlue;
	}

	/**
	 * With wait false, returns as soon as any frame exists; with wait true, it also needs a frame
	 * not yet taken. It polls every 20 ms for up to 20000 ms, or max(sdkVersion, 500) ms when fast
	 * and a frame already exists. For example, SDK 30 gives 500. On timeout it returns the stale
	 * frame if there is one and throws InternalException if there is none.
	 */
	public DeviceScreen waitForImage(boolean wait, boolean fast) {

		long waitTime = 20000;
		long maxTimeToLogWarning = fast ? 250 : 1500;
		if (fast && (null != image)) {
			waitTime = Math.max(deviceConfig.getSdkVersion(), 500);
		}

		long time = System.currentTimeMillis();

		while (image == null || (wait && !frameReady)) {
			if (System.currentTimeMillis() - time > waitTime) {
				log.warn("Timeout getting image from the device: " + device.getSerialNumber());
				if (null != image) {
					return new DeviceScreen(image, imageIndex, deviceConfig);
				} else {
					throw new InternalException(null, "Timeout getting image from the device", "DEVICE_INTERACTION");
				}
			}

			Waiter.sleep(20);
		}
		time = System.currentTimeMillis() - time;
		// A slow wait is logged above 250 ms in fast mode and 1500 ms otherwise.
		if (time > maxTimeToLogWarning) {
			log.warn("Waited for image for a long time: " + time + "ms. device: " + device.getSerialNumber());
		}

		// Marks this frame as consumed, so the next call with wait true blocks until
		// validateOrientation publishes another.
		frameReady = false;
		return new DeviceScreen(image, imageIndex, deviceConfig);
	}

	/**
	 * Polls every 20 ms for up to 15000 ms while both dimensions are zero. On timeout it still
	 * returns the 0x0 Dimension rather than failing.
	 */
	public Dimension getImageSize() {

		long start = System.currentTimeMillis();
		while ((size.getHeight() == 0) && (size.getWidth() == 0)) {
			if (System.currentTimeMillis() - start > 15000) {
				log.debug("Get dimension timeout");
				return size;
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}

		return size;
	}
	
	public Dimension getViewportSize() {
		Dimension size = getImageSize();
		
		if (size == null) {
			return null;
		}
		
		// When the injector's screen info disagrees with the shape of the size, width and height
		// are swapped. For example, 1080x1920 with landscape info becomes 1920x1080.
		if (imageProvider.getScreenInfo() != null && 
				imageProvider.getScreenInfo().isLandscape() != size.height < size.width){
			log.warn("Incorrect size: w = " + size.width + ", h = " + size.height + " was detected. Correcting..");
			return new Dimension(size.height, size.width);
		}
		return size;
	}
	

	/**
	 * Setting stop first lets the loop and captureFrame see it. The interrupt then wakes any
	 * sleep, and a blocked channel may end the loop through ClosedByInterruptException.
	 */
	public void close() {
		stop = true;
		deviceConfig.getScreenSettings().reset();
		interrupt();
	}

	@Override
	public void run() {

		long tm = System.currentTimeMillis();
		int count = 0;
		int errCount = 0;
		// Capability flags are read once per run, so later changes to the controller do not switch
		// the capture source.
		boolean deviceScreenOn = deviceConfig.isScreenOn();
		boolean deviceInstummented = deviceConfig.isInstrumented();
		boolean deviceRooted = deviceConfig.isRooted();

		boolean lastCaptureFailed = false;
		// Ends on stop, on an interrupted channel, or at the eleventh exception in a row; errCount is
		// reset after a success.
		do {
			try {
				// Pauses in 100 ms steps; stop ends the wait, and an interrupt here lands in the
				// generic catch as an error.
				while (paused && !stop) {
					Thread.sleep(100);
				}
				boolean capturedImage = captureFrame(deviceScreenOn, deviceInstummented, deviceRooted);
				// Roughly every 60 seconds, logs how many frames were captured in that window and
				// restarts the count.
				if (System.currentTimeMillis() - tm > 60000) {
					captureCount = 0;
					log.debug("total capture count (60 sec): " + deviceConfig + "(" + device.getSerialNumber() + ") :" + count);
					count = 0;
					tm = System.currentTimeMillis();
				}

				if (!capturedImage) {
					// Only the first failure in a run of failures is traced, so an unchanged
					// screen does not log on every poll.
					if (!lastCaptureFailed) {
						log.trace("fetch image failed");
						lastCaptureFailed = true;
					}
				} else {
					lastCaptureFailed = false;
					errCount = 0;
					count++;
					imageIndex++;
					DeviceEventBus.INSTANCE.fireNewCaptureEvent(new DeviceScreen(image, imageIndex, deviceConfig));
				}
			} catch (ClosedByInterruptException e) {
				log.warn("Screen Capture thread interrupted. device: " + device, e);
				break;
			} catch (Exception e) {
				if (errCount >= 10) {
					break;
				}
				// Exceptions raised after stop is set are counted but not logged.
				if (!stop) {
					log.warn("Exception fetching image", e);
				}
				errCount++;
			}

		} while (!stop);

		// Fired after the loop exits by any route, including the break on errors or interruption.
		DeviceEventBus.INSTANCE.fireNewConectionEvent(deviceConfig, false);
	}

	boolean first = true;
	long captureCount = 0;
	/**
	 * Ensures the screen size is sent to device info only for the first stored frame.
	 */
	private boolean screenSizeReported = false;
	/**
	 * Keeps the dead-minicap message to one log line per thread.
	 */
	private boolean minicapFailureLogged = false;

	/**
	 * Returns true when the pass should count as a capture. This includes the device-null wait and
	 * a minicap pass whose second read came back null, so imageIndex can advance without a new
	 * frame.
	 */
	private boolean captureFrame(boolean deviceScreenOn, boolean deviceInstummented, boolean deviceRooted)
			throws IOException, TimeoutException, AdbCommandRejectedException {
		if (device == null) {
			log.debug("Device is not ready");	
	 		try {
				Thread.sleep(100);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
		
		if (!stop) {
			if (deviceScreenOn && minicapCollector != null) {
				BufferedImage img = minicapCollector.getScreenshot();
				
				if (img != null) {
					// When the frame's shape disagrees with the settings' orientation, one more
					// frame is read. Whatever comes back is used, and validateOrientation rotates
					// it if it still disagrees.
					if (deviceConfig.getScreenSettings().isLandscape() != img.getHeight() < img.getWidth()) {
						img = minicapCollector.getScreenshot();
					}
					
					if (img != null) {
						handleImage(img);
						if (imageProvider != null) {
							imageProvider.disableWakeMonitor();
						}
					}
					return true;
				} else if (minicapCollector.isAlive()) {
					log.trace("no new images from minicap; the screen of #" + device.getSerialNumber() +" has not changed");
					return false;
				} else if (!minicapFailureLogged) {
					minicapFailureLogged = true;
					log.debug("Failed to get image from minicap "
							+ "(device# " + device.getSerialNumber() +"), "
							+ "minicap collector stopped, "
							+ "May be the agent is not alive");
				}
				//fall back to other collector after some delay
				Waiter.sleep(50);
			}
			
			
			if (!stop && deviceInstummented) {
				if (imageProvider != null) {
					// Listening is started before each request, and getImage then waits up to
					// 10000 ms for a frame.
					imageProvider.startScreenListening();
					ImageInfo info = imageProvider.getImage(10000);
					if (info.img != null) {
						first = false;
						handleImage(info.img);
						return true;
					} 
				}
				return false;// no image
			} else if (!stop && deviceRooted) {
				RawImage img;
				// Locking the device object keeps the screenshot from overlapping other code that
				// locks the same object.
				synchronized (device) {
					img = device.getDevice().getScreenshot();
				}
				if (img != null) {
					log.trace("New screen shot received for device: " + device.getSerialNumber());
					processRawImage(img);
				} else {
					log.error("Failed getting screenshot through ADB for device " + device.getSerialNumber());
				}
				
				try {
					// The 10 ms pause spaces out back-to-back ADB screenshots; an interrupt during
					// it makes the pass count as failed.
					Thread.sleep(10);
					return img != null;
				} catch (InterruptedException e) {
					return false;
				}
			} else if (!stop) {
				log.warn("Failed to get image, no screen shot supported");
				return false;
			}
		}
		return false;
	}

	public synchronized void setLandscape(boolean value) {
		this.landscape = value;
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Converts an ADB RawImage into RGB pixels. When the size is unchanged the existing image
	 * object is reused, so pixels are rewritten in the frame already published.
	 */
	private void processRawImage(RawImage rawImage) {
		deviceConfig.getScreenSettings().initOnce(deviceConfig, this, rawImage.width, rawImage.height);

		landscape = deviceConfig.getScreenSettings().isLandscape();
		int w = rawImage.width;
		int h = rawImage.height;

		if (image == null) {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		} else {
			if ((image.getHeight() != h) || (image.getWidth() != w)) {
				image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			}
		}

		int index = 0;
		// Bytes per pixel from bits per pixel; for example, 32 bpp gives a step of 4 through the
		// raw buffer.
		int indexInc = rawImage.bpp >> 3;

		for (int y = 0; y < rawImage.height; y++) {
			for (int x = 0; x < rawImage.width; x++, index += indexInc) {
				int value = rawImage.getARGB(index);
				// Drops the alpha byte, leaving only the 24-bit RGB value.
				value &= 0xffffff;
				if (redToBlue) {
					// Swaps the red and blue bytes and keeps green; for example, 0x112233 becomes
					// 0x332211.
					value = (value & 0x00ff00) | ((value & 0xff0000) >> 16) | ((value & 0x0000ff) << 16);
				}
				image.setRGB(x, y, value);
				
				
			}
		}
		
		validateOrientation(image);
	}

	/**
	 * Without redToBlue the incoming image is passed on as is; with it, a swapped copy is built
	 * pixel by pixel.
	 */
	private void handleImage(BufferedImage image) {
		deviceConfig.getScreenSettings().initOnce(deviceConfig, this, image.getWidth(), image.getHeight());

		if (redToBlue) {
			BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int yy = 0; yy < image.getHeight(); yy++)
				for (int xx = 0; xx < image.getWidth(); xx++) {
					int value = image.getRGB(xx, yy);
					value &= 0xffffff;
					value = (value & 0x00ff00) | ((value & 0xff0000) >> 16) | ((value & 0x0000ff) << 16);
					img.setRGB(xx, yy, value);
				}
			image = img;
		}
		
		validateOrientation(image);
	}

	/**
	 * A frame taller than wide under landscape settings is turned by rotatedRotation, and one
	 * wider than tall under portrait settings by defaultRotation. Either case clears
	 * orientationCorrect and leaves landscape unchanged, while a square frame counts as matching
	 * both.
	 */
	private void validateOrientation(BufferedImage image) {
		if (deviceConfig.getScreenSettings().isLandscape() && image.getHeight() > image.getWidth()) {
			orientationCorrect.set(false);
			log.warn("Image recieved with incorrect orientation. Force rotate image to lanscape..");
			image = ImageUtils.rotate(image, rotatedRotation);
		}
		else if (!deviceConfig.getScreenSettings().isLandscape() && image.getHeight() < image.getWidth()) {
			orientationCorrect.set(false);
			log.warn("Image recieved with incorrect orientation. Force rotate image to portrait..");
			image = ImageUtils.rotate(image, defaultRotation);
		} else {
			landscape = deviceConfig.getScreenSettings().isLandscape();
			orientationCorrect.set(true);
		}
		
		
		
		// The frame is kept, and size and frameReady are set, only after any rotation, so waiters
		// see the final image and dimensions.
		this.image = image;
		size.setSize(image.getWidth(), image.getHeight());
		frameReady = true;
		
		if (!screenSizeReported){
			// Reported as width x height, e.g. "1080x1920".
			deviceConfig.getDeviceInfo().setScreenSize(image.getWidth() + "x" + image.getHeight());
			screenSizeReported = true;
		}
	}
	
	public void setDefaultRotation(Rotation defaultRotation) {
		// Null falls back to Rotation._0, the same as the field's initial value.
		if (null == defaultRotation) {
			defaultRotation = Rotation._0;
		}
		this.defaultRotation = defaultRotation;
	}
	
	public void setRotatedRotation(Rotation rotatedRotation) {
		// Null falls back to Rotation._270.
		if (null == rotatedRotation) {
			rotatedRotation = Rotation._270;
		}
		this.rotatedRotation = rotatedRotation;
	}

	public void setImageProvider(AutomatorInjector imageProvider) {
		this.imageProvider = imageProvider;
	}

	public void setMinicapCollector(MinicapClient minicapCollector) {
		this.minicapCollector = minicapCollector;
	}

	public void setOrientationCorrect(boolean value){
		this.orientationCorrect.set(value);
	}
	
	/**
	 * Blocks until a frame with the wanted orientation has been stored. It polls every
	 * max(sdkVersion, 500) ms, doubled when wait is set and the application manager is off, and
	 * gives up after 2x that with the manager or 10x without. For example, SDK 30 with wait and no
	 * manager polls every 1000 ms for up to 10000 ms.
	 */
	public void waitForOrientation(boolean isLandscape, boolean wait){
		long sync = 1;
		if (wait && !AppConfig.useApplicationManager){
			sync = 2;
		}
		long wf = Math.max(deviceConfig.getSdkVersion(), 500) * sync;
		long wfTimeout = wf * (AppConfig.useApplicationManager ? 2 : 10);
		
		long time = System.currentTimeMillis();
		while (isLandscape != this.landscape || !this.orientationCorrect.get()){
			Waiter.sleep(wf);
			if (System.currentTimeMillis() - time > wfTimeout){
				log.warn("Image with correct orientation has not received effectively during " + (System.currentTimeMillis() - time) + "ms");
				break;
			}
		}
		// Clearing the flag means the next call needs a fresh matching frame.
		this.orientationCorrect.set(false);
	}
}
