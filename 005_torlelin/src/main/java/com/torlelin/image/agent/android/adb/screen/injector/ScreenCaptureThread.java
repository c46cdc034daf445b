/*
 * Runs a background thread that keeps pulling screen frames from one Android device and holds the
 * latest one for other threads to read. Each pass of run asks captureFrame for a frame, trying a
 * minicap collector first, then a uiautomator frame stream, then a plain ADB screenshot. Every
 * frame goes through updateImage or convertRawImage and then applyOrientation, which sets the
 * shared image, size and freshness flag. Readers call fetchImage, getPreferredSize or
 * waitForOrientation and poll those fields until they change. The automator and minicap collector
 * must be set before their sources can be used, and close ends the loop.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceInfoManager;
import com.torlelin.device.DeviceSettings;
import com.torlelin.device.android.AdbDevice;
import com.torlelin.device.android.Automator;
import com.torlelin.device.android.ScreenFrame;
import com.torlelin.device.capture.ListenerRegistry;
import com.torlelin.device.capture.ScreenData2;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.Waiter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ScreenCaptureThread extends Thread {

	private static Logger log = LoggerFactory.getLogger(ScreenCaptureThread.class);
	/**
	 * Written only by the capture thread and read by callers of fetchImage; volatile so a reader
	 * sees the newest reference.
	 */
	private volatile BufferedImage image;
	private int imageIndex = 0;
	/**
	 * Set true by applyOrientation on every processed frame and cleared by fetchImage, so a
	 * waitForFresh caller never gets the same frame twice in a row.
	 */
	private volatile boolean imageFresh = false;
	/**
	 * Mutated in place by applyOrientation and stays 0x0 until the first frame arrives.
	 */
	private Dimension size;
	private AdbDevice device;
	private boolean landscape = false;
	private volatile boolean stop = false;
	/**
	 * Used when the tracker reports portrait but the frame is wider than tall; reverseRotation
	 * covers the opposite case.
	 */
	private Rotation rotation = Rotation._0;
	private Rotation reverseRotation = Rotation._270;
	private boolean paused = false;
	private DeviceSettings deviceSettings;
	private boolean redToBlue = false;
	private Automator automator = null;
	private MinicapCollector minicapCollector;
	/**
	 * True once a frame already matched the tracked orientation without rotation;
	 * waitForOrientation consumes it by resetting it to false.
	 */
	private AtomicBoolean orientationReady = new AtomicBoolean(false);

	public ScreenCaptureThread(AdbDevice device, DeviceSettings deviceSettings, boolean redToBlue) {
		super("Screen capture");
		this.device = device;
		this.image = null;
		this.size = new Dimension();
		this.deviceSettings = deviceSettings;
		this.redToBlue = redToBlue;
	}

	public void setRedToBlue(boolean redToBlue) {
		this.redToBlue = redToBlue;
	}

	/**
	 * return last image if exist in the ScreenCapture thread
	 *
	 * @return ScreenData2 or throws InternalException
	 */
	public ScreenData2 fetchImage(boolean waitForFresh, boolean noWait) {

		// With noWait and a capture interval of 200 ms the timeout is max(200, 500) = 500 ms;
		// without noWait it is always 20 seconds.
		long timeout = noWait ? Math.max(deviceSettings.getCaptureInterval(), 500) : 20000;
		long maxDelay = noWait ? 250 : 1500;
		long time = System.currentTimeMillis();

		// Polls every 20 ms instead of blocking, since the capture thread signals only through the
		// volatile fields.
		while (image == null || (waitForFresh && !imageFresh)) {
			if (System.currentTimeMillis() - time > timeout) {
				log.warn("Timeout getting image from the device: " + device.getSerialNumber());
				// On timeout a stale frame is still returned if one exists; the exception is
				// thrown only when no frame was ever captured.
				if (image != null) {
					return new ScreenData2(image, imageIndex, deviceSettings);
				}

				throw new InternalException(null, "Timeout getting image from the device",
						InternalException.DEVICE_INTERACTION);

			}
			Waiter.sleep(20);
		}
		long waitDelay = System.currentTimeMillis() - time;
		if (waitDelay > maxDelay) {
			log.warn("Waited for image for a long time: " + waitDelay + "ms. device: " + device.getSerialNumber());
		}
		// Cleared after the wait so the next waitForFresh call must wait for a frame produced
		// after this one.
		imageFresh = false;
		return new ScreenData2(image, imageIndex, deviceSettings);
	}

	public Dimension getPreferredSize() {
		long time = System.currentTimeMillis();
		// The loop keeps waiting only while both sides are zero and gives up after 15 seconds,
		// returning the still-empty size.
		while (size.getHeight() == 0 && size.getWidth() == 0) {
			if (System.currentTimeMillis() - time > 15000) {
				log.debug("Get dimension timeout");
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// Returns the shared Dimension itself, so its values follow later frames.
		return size;
	}

	public void close() {
		// The flag is set before the interrupt so the catch blocks in run see stop and do not log
		// the interrupted capture as an error.
		stop = true;
		deviceSettings.getOrientationTracker().stop();
		interrupt();
	}

	@Override
	public void run() {

		long lastTime = System.currentTimeMillis();
		int connectionCount = 0;
		int errorCount = 0;
		boolean success = true;
		// The capture source choices are read once, so changing the settings later does not affect
		// a running thread.
		boolean useMinicap = deviceSettings.useMinicap();
		boolean useUiAutomator = deviceSettings.useUiAutomator();
		boolean useSimpleScreenshot = deviceSettings.useSimpleScreenshot();

		do {
			try {
				// While paused no capture is attempted, but close still ends the wait because stop
				// is checked here.
				while (paused && !stop) {
					Thread.sleep(100);
				}
				boolean captured = captureFrame(useMinicap, useUiAutomator, useSimpleScreenshot);
				// Once a minute the number of successful captures is logged and the counter
				// restarts.
				if (System.currentTimeMillis() - lastTime > 60000) {
					windowStart = 0;
					log.debug("total capture count (60 sec): " + deviceSettings + "(" + device.getSerialNumber() + ") :"
							+ connectionCount);
					lastTime = System.currentTimeMillis();
					connectionCount = 0;
				}
				if (!captured) {
					// warn only on the first failure after a success
					if (success) {
						log.warn("fetch image failed");
					}
					success = false;
				} else {
					success = true;
					errorCount = 0;
					connectionCount++;
					// The index counts successful captures and is passed with each frame so
					// listeners and fetchImage callers can tell frames apart.
					imageIndex++;
					ListenerRegistry.INSTANCE
							.fireNewCaptureEvent(new ScreenData2(image, imageIndex, deviceSettings));
				}

			} catch (ClosedByInterruptException e) {
				log.warn("Screen Capture thread interrupted. device: " + device, e);
				break;
			} catch (Exception e) {
				// errorCount resets on every captured frame, so the loop ends on the eleventh
				// exception in a row: ten are counted, and the next one finds 10 and breaks.
				if (errorCount >= 10) { // Too many incidents keep failing
					break;
				}
				if (!stop) {
					log.warn("Exception fetching image", e);
				}
				errorCount++;
			}

		} while (!stop);

		// Runs however the loop ended, telling listeners the device is no longer connected.
		ListenerRegistry.INSTANCE.fireNewConectionEvent(deviceSettings, false);

	}
	boolean first = true;

	long windowStart = 0;

	/**
	 * Makes the device screen size be recorded in the device info only from the first processed
	 * frame.
	 */
	private boolean screenSizeSet = false;

	/**
	 *
	 * @return true if managed to fetch image or device is null.
	 */
	private boolean captureFrame(boolean useMinicap, boolean useUiAutomator, boolean useSimpleScreenshot) {
		// With no device the method sleeps 100 ms and reports success; an interrupt during that
		// sleep reports failure.
		if (device == null) {
			log.debug("Device is not ready");
			try {
				Thread.sleep(100);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		} else if (useMinicap && minicapCollector != null) {
			// A minicap frame switches the automator's screen streaming off, so both sources do
			// not stream at once.
			BufferedImage img = minicapCollector.getImage();
			if (img != null) {
				updateImage(img);
				if (automator != null) {
					automator.setScreenStreaming(false);
				}
				return true;
			}
			// A null image from a live collector fails this pass; only a stopped collector lets
			// control fall through to the other sources.
			if (!minicapCollector.isAlive()) {
				log.trace("minicap collector stopped");
			} else {
				return false;
			}
		}
		// Turns streaming on before polling, and waits up to 10 seconds for the next frame from
		// the automator.
		if (useUiAutomator) {
			if (automator != null) {
				automator.setScreenStreaming(true);
				ScreenFrame frame = automator.pollFrame(10000);
				if (frame.img != null) {
					first = false;
					updateImage(frame.img);
					return true;
				}
			}
		} else if (useSimpleScreenshot) {
			com.android.ddmlib.RawImage rawImage = null;
			// The device object is the lock, so the screenshot does not overlap other code that
			// synchronizes on the same device.
			synchronized (device) {

				rawImage = device.getIDevice().getScreenshot();

			}

			if (rawImage != null) {
				log.trace("New screen shot received for device: " + device.getSerialNumber());
				convertRawImage(rawImage);
			} else {
				log.error(
						"Failed getting screenshot through ADB for device " + device.getSerialNumber());
			}
			// The 10 ms pause spaces out screenshot requests; the result is the screenshot
			// outcome, while an interrupt during the pause yields false.
			try {
				Thread.sleep(10);
				return rawImage != null;
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	public synchronized void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public boolean isLandscape() {
		return landscape;
	}

	private void convertRawImage(com.android.ddmlib.RawImage rawImage) {
		// The orientation tracker is updated with the raw size before any rotation is applied.
		deviceSettings.getOrientationTracker().update(deviceSettings, this, rawImage.width, rawImage.height);
		landscape = deviceSettings.getOrientationTracker().isLandscape();
		com.android.ddmlib.RawImage rawImage1 = rawImage;
		int width = rawImage1.width;
		int height = rawImage1.height;
		// The existing image is reused when its size matches the screenshot, and replaced only
		// when size changes or no image exists.
		if (image == null) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		} else if (image.getHeight() != height || image.getWidth() != width) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		int index = 0;
		// bpp is bits per pixel, so this is the byte step between pixels: 32 bpp gives 4.
		int indexInc = rawImage1.bpp >> 3;
		for (int revY = 0; revY < rawImage1.height; revY++) {
			for (int x = 0; x < rawImage1.width; x++, index += indexInc) {
				// The mask drops alpha, since the target image is TYPE_INT_RGB.
				int value = rawImage1.getARGB(index) & 0x00ffffff;
				// Swaps the lowest and highest color bytes: 0x112233 becomes 0x332211, and the
				// middle byte is kept.
				if (redToBlue) {
					int b = (value & 0x00ff0000) >> 16;
					int r = (value & 0x000000ff) << 16;
					value &= 0x0000ff00;
					value |= r;
					value |= b;
				}
				image.setRGB(x, revY, value);
			}
		}
		applyOrientation();
	}

	private void updateImage(BufferedImage img) {

		// Reports the size of the frame as received, before any rotation.
		deviceSettings.getOrientationTracker().update(deviceSettings, this, img.getWidth(), img.getHeight());

		image = img;

		// Builds a new RGB image with the low and high color bytes swapped instead of altering the
		// frame in place.
		if (redToBlue) {
			BufferedImage tmpImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					int value = image.getRGB(x, y) & 0x00ffffff;
					int b = (value & 0x00ff0000) >> 16;
					int r = (value & 0x000000ff) << 16;
					value &= 0x0000ff00;
					value |= r;
					value |= b;
					tmpImage.setRGB(x, y, value);
				}
			}
			image = tmpImage;
		}

		applyOrientation();
	}

	private void applyOrientation() {
		// A tall frame while the tracker says landscape is rotated with reverseRotation, and a
		// wide frame in portrait with rotation; either way orientationReady is cleared, so only a
		// frame that already matches marks it ready.
		if (deviceSettings.getOrientationTracker().isLandscape() && (image.getHeight() > image.getWidth())) {
			orientationReady.set(false);
			image = ImageUtils.rotate(image, reverseRotation);
		} else if (!deviceSettings.getOrientationTracker().isLandscape() && (image.getHeight() < image.getWidth())) {
			image = ImageUtils.rotate(image, rotation);
			orientationReady.set(false);
		} else {
			// Only a matching frame updates landscape, which waitForOrientation compares against.
			landscape = deviceSettings.getOrientationTracker().isLandscape();
			orientationReady.set(true);
		}
		// Size and freshness are set after rotation, so readers see the final dimensions; for
		// example a 1080x1920 frame rotated for landscape is reported as 1920x1080.
		size.setSize(image.getWidth(), image.getHeight());
		imageFresh = true;
		if (!screenSizeSet) {
			DeviceInfoManager.getInstance().getDeviceInfo(deviceSettings)
					.setScreenSize(image.getWidth() + "x" + image.getHeight());
			screenSizeSet = true;
		}
	}

	public void setRotation(Rotation rotation) {
		if (rotation == null) {
			rotation = Rotation._0;
		}
		this.rotation = rotation;
	}

	public void setReverseRotation(Rotation reverseRotation) {
		if (reverseRotation == null) {
			reverseRotation = Rotation._270;
		}
		this.reverseRotation = reverseRotation;
	}

	public void setAutomator(Automator automator) {
		this.automator = automator;
	}

	public void setMinicapCollector(MinicapCollector minicapCollector) {
		this.minicapCollector = minicapCollector;
	}

	public void setOrientationReady(boolean ready) {
		this.orientationReady.set(ready);
	}

	public void waitForOrientation(boolean wantLandscape, boolean isReverse) {
		// With a capture interval of 300 ms and isReverse, each sleep is max(300, 500) * 2 = 1000
		// ms and the timeout is ten times that, 10 seconds.
		int rotationFactor = isReverse ? 2 : 1;
		long imageSleepTime = Math.max(deviceSettings.getCaptureInterval(), 500) * rotationFactor;
		long imageTimeout = imageSleepTime * 10;
		long time = System.currentTimeMillis();
		// Waits until landscape matches the request and a frame already in that orientation has
		// arrived; on timeout it only logs and returns.
		while (wantLandscape != landscape || !orientationReady.get()) {
			Waiter.sleep(imageSleepTime);
			if (System.currentTimeMillis() - time > imageTimeout) {
				log.warn("Image with correct orientation has not received effectively during "
						+ (System.currentTimeMillis() - time) + "ms");
				break;
			}
		}
		// Resetting the flag makes the next call wait for a new confirming frame.
		orientationReady.set(false);
	}
}
