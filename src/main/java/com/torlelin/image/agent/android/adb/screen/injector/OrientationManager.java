/*
 * Works out how captured Android screen images must be rotated in portrait and in landscape, and
 * whether the device's axes are swapped. configure collects the inputs: screen size, a built-in
 * list of models with orientation problems, per-device rotation overrides from
 * ImageStudioConfiguration, and an orientation that is either detected by an OrientationThread or
 * fixed by an earlier callback. From these it derives the transposed flag, sends it to the device
 * injector, and computes both transforms, which it hands to the RotationTarget. As an
 * OrientationListener it reduces each reported orientation to its parity, fixes it, and clears
 * initialized, so the next configureOnce recomputes everything.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.OrientationListener;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.image.Rotation;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import org.apache.log4j.Logger;

public class OrientationManager implements OrientationListener {

	private Logger log = LoggerFactory.getLogger(OrientationManager.class);
	private boolean transposed;
	/**
	 * Compared against 0 to 3 below: 1 and 3 are handled together, as are 0 and 2.
	 */
	private int orientation;
	private boolean hasOrientationIssue;
	private double height;
	private double width;
	private boolean initialized = false;
	private Rotation portraitOverride = null;
	private Rotation landscapeOverride = null;
	private Rotation portraitTransform = null;
	private Rotation landscapeTransform = null;
	private boolean resolved = false;
	boolean autoRotate = false;
	AbstractScreenInjector deviceConfig = null;
	/**
	 * Stays -1 until onOrientationChanged runs; after that it holds orientation % 2 and takes
	 * priority over detection and the size-based transposed rules.
	 */
	private int fixedOrientation = -1;

	public OrientationManager() {
		transposed = false;
		orientation = 0;
		hasOrientationIssue = false;
	}

	/**
	 * Accepts only the exact strings "0", "90", "180" and "270"; anything else, including null, "
	 * 90" or "90.0", yields null.
	 */
	public static Rotation parseRotation(final String r) {
		if (r != null) {
			if (r.equals("0")) {
				return Rotation._0;
			}
			if (r.equals("90")) {
				return Rotation._90;
			}
			if (r.equals("180")) {
				return Rotation._180;
			}
			if (r.equals("270")) {
				return Rotation._270;
			}
			return null;
		}
		return null;
	}

	/**
	 * Property keys are the device info's string form plus ".landscape" or ".portrait"; an
	 * unparsable value or any exception leaves that side without an override.
	 */
	private void loadOverrides(final AndroidDevice dev) {
		Rotation r1 = null;
		try {
			r1 = parseRotation(ImageStudioConfiguration.getInstance2().getProperty3(dev.getDeviceInfo() + "." + "landscape"));
		} catch (final Exception e) {
			r1 = null;
		}
		Rotation r2 = null;
		try {
			r2 = parseRotation(ImageStudioConfiguration.getInstance2().getProperty3(dev.getDeviceInfo() + "." + "portrait"));
		} catch (final Exception e) {
			r2 = null;
		}
		// applyTransforms recomputes the defaults 270 and 0 set here during configure, so only the
		// override fields carry through.
		if (r1 != null) {
			landscapeOverride = r1;
			landscapeTransform = r1;
		} else {
			landscapeOverride = null;
			landscapeTransform = Rotation._270;
		}

		if (r2 != null) {
			portraitOverride = r2;
			portraitTransform = r2;
		} else {
			portraitOverride = null;
			portraitTransform = Rotation._0;
		}

	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public void configure(AndroidDevice dev, RotationTarget padsComponent, int w, int h) {

		deviceConfig = (AbstractScreenInjector) dev.getInjector();
		height = h;
		width = w;
		log.warn("Screen size: w : " + w + " , H: " + h + " .");
		// The device info may be null; checkOrientationIssues then leaves the issue flag as it
		// was.
		DeviceGenericInfo genericInfo = DeviceInfoCache.getInstance().getDeviceInfo((AbstractDevice) dev);
		checkOrientationIssues(genericInfo);
		loadOverrides(dev);
		// Once an orientation callback has fixed the orientation, the device is not queried again.
		if (fixedOrientation == -1) {
			orientation = detectOrientation(w, h, dev);
		} else {
			orientation = fixedOrientation;
		}		
		// setAutoRotate only switches the flag on, so a true value from an earlier configure
		// survives a device that reports false.
		setAutoRotate(dev.isAutoRotate());
		// The transposed flag must be set before propagateTransposed sends it, and applyTransforms
		// needs the orientation and autoRotate set above.
		updateTransposed(width, height);

		propagateTransposed(dev);
		applyTransforms();

		if (padsComponent != null) {
			padsComponent.setLandscapeTransformation(landscapeTransform);
			padsComponent.setPortraitTransformation(portraitTransform);
		}

		log.warn("Screen capture orintation transformatopns : " + "PortraitTransformation : "
				+ portraitTransform.toString() + " , " + "LandscapeTransformation : " + landscapeTransform + " .");

	}

	/**
	 * Runs configure only while not initialized; onOrientationChanged and reset clear the flag to
	 * force a rerun.
	 */
	public void configureOnce(AndroidDevice dev, RotationTarget padsComponent, int w, int h) {
		if (!isInitialized()) {
			configure(dev, padsComponent, w, h);
			setInitialized(true);
		}
	}

	/**
	 * @Description Set whether we should auto rotate the captured image of the
	 *              device, based on its orientation.
	 * @param autoRotate Is auto rotation enabled?
	 */
	public void setAutoRotate(boolean autoRotate) {
		// Once true, only reset clears it.
		if (this.autoRotate) {
			return;
		}
		this.autoRotate = autoRotate;
	}

	/**
	 * Starts an OrientationThread and checks it every 100 ms, for at most 10000 ms.
	 */
	private int detectOrientation(int w, int h, AndroidDevice dev) {
		OrientationThread orientationThread = new OrientationThread(this, dev);
		orientationThread.start();
		Long st = System.currentTimeMillis();
		Long el = 0L;
		while (!orientationThread.isFinished() && el < 10000) {
			try {
				Thread.sleep(100);
				el = System.currentTimeMillis() - st;
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting early.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// After a timeout the thread's current orientation is still returned.
		if (!orientationThread.isFinished()) {
			log.error("Time out reached and didn't recieve valid data of full orientation");
		}
		log.warn("Orintation from device is: " + orientationThread.getOrientation());
		return orientationThread.getOrientation();
	}

	/**
	 * A fixed orientation of 1 reads as transposed and 0 as not, whatever the stored flag says.
	 */
	public boolean isTransposed() {
		if (fixedOrientation == -1)
			return transposed;
		else
			return fixedOrientation > 0;
	}

	public double getHeight() {
		return height;
	}

	public double getWidth() {
		return width;
	}

	public void setTransposed(boolean transposed) {
		this.transposed = transposed;
	}

	private void checkOrientationIssues(final DeviceGenericInfo deviceInfo) {
		if (deviceInfo == null || deviceInfo.getManufacture() == null)
			return;
		// Compared with the model, ignoring case; a match switches applyTransforms and
		// updateTransposed to their special branches.
		final String[] orientationIssueModels = { "KFOT", "KFJWI" };
		for (int i = 0; i < orientationIssueModels.length; i++) {
			if (deviceInfo.getModel().equalsIgnoreCase(orientationIssueModels[i])) {
				hasOrientationIssue = true;
				log.warn("The device : " + deviceInfo.getName() + " belongs to devices list" + " with orirntation issues");
				return;
			}
		}
	}

	private void applyTransforms() {

		// Listed models: orientation 3 gives landscape 180, any other gives 0, and portrait is
		// always 90.
		if (hasOrientationIssue) {
			if (orientation == 1) {
				landscapeTransform = Rotation._0;
			} else if (orientation == 3) {
				landscapeTransform = Rotation._180;
			} else {
				landscapeTransform = Rotation._0;
			}
			portraitTransform = Rotation._90;

		} else {
			// A landscape-shaped screen gets landscape 0 and portrait 90, or portrait 270 when
			// autoRotate is on; a square or portrait-shaped screen gets portrait 0 and landscape
			// 270. For example, 1920x1080 with autoRotate gives 0 and 270.
			if (width > height) {
				landscapeTransform = Rotation._0;
				portraitTransform = Rotation._90;
				if (autoRotate) {
					landscapeTransform = Rotation._0;
					portraitTransform = Rotation._270;
				}
			} else {
				portraitTransform = Rotation._0;
				landscapeTransform = Rotation._270;
			}
		}

		// Configured overrides win over every computed value.
		if (landscapeOverride != null) {
			landscapeTransform = landscapeOverride;
		}
		if (portraitOverride != null) {
			portraitTransform = portraitOverride;
		}

	}

	private void propagateTransposed(AndroidDevice dev) {
		if (dev.getInjector() == null) {
			return;
		}
		// The injector is enabled exactly when the screen counts as transposed.
		dev.getInjector().setEnabled(isTransposed());
	}

	public Rotation getPortraitTransform() {
		return portraitTransform;
	}

	/**
	 * Unlike configure, these setters call padsComponent without a null check, so it must not be
	 * null.
	 */
	public void setPortraitTransform(Rotation portraitTransformation, RotationTarget padsComponent) {
		portraitTransform = portraitTransformation;
		padsComponent.setPortraitTransformation(portraitTransformation);
	}

	public void setLandscapeTransform(Rotation landscapeTransformation, RotationTarget padsComponent) {
		landscapeTransform = landscapeTransformation;
		padsComponent.setLandscapeTransformation(landscapeTransformation);
	}

	public Rotation getLandscapeTransform() {
		return landscapeTransform;
	}

	/**
	 * fixedOrientation, size, overrides and transforms are kept; only the flags and the
	 * orientation are cleared.
	 */
	public void reset() {
		transposed = false;
		orientation = 0;
		hasOrientationIssue = false;
		setInitialized(false);
		autoRotate = false;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		updateTransposed(width, height);
	}

	/**
	 * Without a fixed orientation, a 1080x1920 screen is transposed at orientation 1 or 3 and not
	 * at 0 or 2, while a 1920x1080 screen is transposed at 0 or 2 and not at 1 or 3. Listed models
	 * go by orientation alone.
	 */
	private void updateTransposed(double w, double h) {
		if (fixedOrientation != -1) {
			// A fixed 1 gives true and 0 gives false.
			transposed = (fixedOrientation % 2) == 1;
			return;
		}

		transposed = false;
		if (hasOrientationIssue) {
			if (orientation == 1 || orientation == 3) {
				transposed = true;
			}
		} else if ((orientation == 1 || orientation == 3) && h > w) {
			transposed = true;
		} else if (orientation == 0 || orientation == 2) {
			if (w > h && !hasOrientationIssue) {
				transposed = true;
			}
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// Only the parity is kept: 1 and 3 both become 1, and 0 and 2 become 0. The first call
		// always differs from the initial -1.
		int newOrientation = orientation % 2;
		if (newOrientation != fixedOrientation) {
			fixedOrientation = newOrientation;
			setTransposed(newOrientation > 0);
			// deviceConfig is set only by configure, so before then the injector is not told.
			if (deviceConfig != null) {
				deviceConfig.setEnabled(newOrientation > 0);
			}
			setOrientation(newOrientation);
			// Forces the next configureOnce to recompute the transforms with the new fixed
			// orientation.
			setInitialized(false);
		}
	}
}
