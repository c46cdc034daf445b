package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.RawImage;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.ImageListener;
import com.torlelin.device.UiAutomatorClient;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenImageResult;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.Snapshot;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * Streams the screen of one adb device on its own thread. Each round takes a frame from minicap
 * while it runs, else from the UiAutomator screen collector, else as an adb screenshot, keeps it as
 * the current frame and hands it to the image listener; a failed round goes to the error listener
 * as a snapshot without image. A frame whose shape contradicts the orientation (enabled means
 * transposed, landscape) is turned by the orientation manager's landscape or portrait
 * transformation. An AbstractScreenInjector owns one streamer at a time.
 */
public class ScreenStreamer extends Thread implements RotationTarget {

	private static Logger _log = Logger.getLogger(ScreenStreamer.class);
	private static final long AUTOMATOR_TIMEOUT = 2000;
	private static final long ROUND_PAUSE = 10;

	private final com.torlelin.device.android.AndroidDevice androidDevice;
	private final PortForwarder deviceBridge;
	private final String deviceOrientation;
	private final boolean stayAwake;
	private final AndroidDevice device;
	private final boolean nexus10hack;

	private volatile ScreenInjector2 minicap;
	private volatile UiAutomatorClient automator;
	private volatile boolean alwaysTap;
	private volatile boolean highResolution;
	private volatile boolean redToBlue;
	private volatile boolean enabled;
	private volatile Rotation portraitTransformation = Rotation._0;
	private volatile Rotation landscapeTransformation = Rotation._270;
	private volatile ImageListener errorListener;
	private volatile ImageListener imageListener;
	private volatile boolean running = true;
	private volatile BufferedImage current;
	private int index = 0;

	/**
	 * deviceOrientation is the device's orientation setting: "landscape" starts the streamer
	 * transposed (enabled).
	 */
	public ScreenStreamer(com.torlelin.device.android.AndroidDevice androidDevice, PortForwarder deviceBridge,
			String deviceOrientation, boolean stayAwake, AndroidDevice device, boolean nexus10hack) {
		super("Screen streamer " + androidDevice.getSerialNumber());
		setDaemon(true);
		this.androidDevice = androidDevice;
		this.deviceBridge = deviceBridge;
		this.deviceOrientation = deviceOrientation;
		this.stayAwake = stayAwake;
		this.device = device;
		this.nexus10hack = nexus10hack;
		this.enabled = "landscape".equalsIgnoreCase(deviceOrientation);
	}

	@Override
	public void run() {
		if (stayAwake) {
			try {
				// keeps the screen on while the device is plugged in
				androidDevice.executeShell("svc power stayon true", 10000);
			} catch (Exception e) {
				_log.warn("Failed to keep the device awake: " + e.getMessage());
			}
		}
		while (running) {
			try {
				BufferedImage image = nextImage();
				if (image != null) {
					if (redToBlue) {
						image = swapRedAndBlue(image);
					}
					if (enabled && image.getHeight() > image.getWidth()) {
						image = ImageUtils.rotate(image, landscapeTransformation);
					} else if (!enabled && image.getHeight() < image.getWidth()) {
						image = ImageUtils.rotate(image, portraitTransformation);
					}
					current = image;
					index++;
					ImageListener listener = imageListener;
					if (listener != null) {
						listener.onImageReceived(new Snapshot(image, index, androidDevice.getSerialNumber()));
					}
				}
				Thread.sleep(ROUND_PAUSE);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				if (!running) {
					break;
				}
				_log.debug("Screen capture failed for " + androidDevice.getSerialNumber(), e);
				ImageListener listener = errorListener;
				if (listener != null) {
					listener.onImageReceived(new Snapshot(null, index, androidDevice.getSerialNumber()));
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	/**
	 * The next frame from the first source that has one; null when none has a new frame.
	 */
	private BufferedImage nextImage() throws Exception {
		ScreenInjector2 mc = minicap;
		if (mc != null && mc.isAlive()) {
			return mc.getImage();
		}
		UiAutomatorClient ac = automator;
		if (ac != null) {
			ScreenImageResult result = ac.getScreenImage(AUTOMATOR_TIMEOUT);
			if (result.running) {
				return result.failed ? null : result.image;
			}
		}
		RawImage raw;
		// screenshots are taken one at a time per device, as shell commands are
		synchronized (androidDevice) {
			raw = androidDevice.getDevice().getScreenshot();
		}
		return raw != null ? com.android.monkeyrunner.adb.image.ImageUtils.convertImage(raw) : null;
	}

	private static BufferedImage swapRedAndBlue(BufferedImage image) {
		BufferedImage swapped = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				swapped.setRGB(x, y, (rgb & 0xff00ff00) | ((rgb & 0xff) << 16) | ((rgb >> 16) & 0xff));
			}
		}
		return swapped;
	}

	/**
	 * The current frame; with useMinicap the newest minicap image when it has one. Without
	 * includeImageBytes the screen carries only the frame index.
	 */
	public DeviceScreen captureFrame(boolean includeImageBytes, boolean useMinicap) {
		BufferedImage image = current;
		ScreenInjector2 mc = minicap;
		if (useMinicap && mc != null) {
			BufferedImage fresh = mc.getImage();
			if (fresh != null) {
				image = fresh;
			}
		}
		return new DeviceScreen(includeImageBytes ? image : null, index, device);
	}

	/**
	 * The size of the current frame, or null before the first frame.
	 */
	public Dimension getPreferredSize() {
		BufferedImage image = current;
		return image == null ? null : new Dimension(image.getWidth(), image.getHeight());
	}

	public void close() {
		running = false;
		interrupt();
	}

	public void setMinicap(ScreenInjector2 minicap) {
		this.minicap = minicap;
	}

	public void setAutomator(UiAutomatorClient automator) {
		this.automator = automator;
	}

	public void setAlwaysTap(boolean alwaysTap) {
		this.alwaysTap = alwaysTap;
	}

	public void setHighResolution(boolean highResolution) {
		this.highResolution = highResolution;
	}

	public void setRedToBlue(boolean redToBlue) {
		this.redToBlue = redToBlue;
	}

	/**
	 * Set while the device is transposed (landscape).
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setPortraitTransformation(Rotation transformation) {
		this.portraitTransformation = transformation != null ? transformation : Rotation._0;
	}

	@Override
	public void setLandscapeTransformation(Rotation transformation) {
		this.landscapeTransformation = transformation != null ? transformation : Rotation._270;
	}

	public void setErrorListener(ImageListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setImageListener(ImageListener imageListener) {
		this.imageListener = imageListener;
	}
}
