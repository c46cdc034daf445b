/*
 * Works out whether an Android device screen is in landscape and which rotation captured frames
 * need in portrait and in landscape. configure does this once, until reset or onChanged clears
 * configured. It reads per-device rotation settings, checks the model against a quirk list and
 * gets the orientation from the device through OrientationFetcher unless an override is set. It
 * then derives the landscape flag, picks default rotations from the screen size, lets explicit
 * settings win and passes the result to the ScreenCaptureThread. As a ChangeListener, onChanged
 * stores an override that then drives isLandscape and updateLandscape instead of the fetched
 * value.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.ChangeListener;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.image.Rotation;
import com.torlelin.logging.LoggerFactory;
import imagestudio.model.AppSettings;

import org.apache.log4j.Logger;

public class OrientationManager implements ChangeListener {
	private Logger log = LoggerFactory.getLogger(OrientationManager.class);
	private boolean landscape = false;
	private int orientation = 0;
	private boolean orientationIssue = false;
	public double width;
	public double height;
	public boolean configured = false;
	private Rotation portraitSetting = null;
	private Rotation landscapeSetting = null;
	public Rotation portraitTransformation = null;
	public Rotation landscapeTransformation = null;
	private boolean reversed = false;
	private AbstractScreenInjector device = null;
	/**
	 * -1 means no override; otherwise this holds the 0 or 1 parity stored by onChanged, which
	 * takes precedence over the fetched orientation.
	 */
	private int overrideOrientation = -1;


	/**
	 * Only the exact strings "0", "90", "180" and "270" map to a rotation; anything else,
	 * including null or " 90", gives null, which configure treats as no setting.
	 */
	public static Rotation parseRotation(String configuration) {
		if (configuration != null) {
			if (configuration.equals("0"))
				return Rotation._0;
			else if (configuration.equals("90"))
				return Rotation._90;
			else if (configuration.equals("180"))
				return Rotation._180;
			else if (configuration.equals("270"))
				return Rotation._270;
		}
		return null;
	}

	public final void configure(AbstractAndroidDevice device, ScreenCaptureThread screenCapture, int screenH, int screenW) {
		// Repeated calls do nothing until reset or onChanged clears the flag.
		if (this.configured)
			return;
		this.device = (AbstractScreenInjector) device.getScreenInjector();
		this.width = screenW;
		this.height = screenH;
		this.log.warn(new StringBuilder().append("Screen size: w : ").append(screenH).append(" , H: ").append(screenW).append(" .").toString());
		DeviceGenericInfo info = DeviceInfoCache.getInstance().getDeviceInfo(device);
		// This must run before updateLandscape and the choice of transformations, because both
		// read orientationIssue.
		checkDeviceQuirks(info);
		Rotation landscape = null;
		Rotation portrait = null;
		// Setting keys are the deviceControl value plus ".landscape" or ".portrait"; any exception
		// while reading leaves the rotation null, so the default is used.
		try {
			landscape = parseRotation(AppSettings.getInstance().getProperty(new StringBuilder().append(device.deviceControl()).append(".landscape").toString())); 
		} catch(Exception e) {}; 
		try {
			portrait = parseRotation(AppSettings.getInstance().getProperty(new StringBuilder().append(device.deviceControl()).append(".portrait").toString())); 
		} catch(Exception e) {
			portrait = null;
		}; 
	
		// The setting fields stay null when nothing is configured, so the final override step
		// applies only explicit settings.
		if (landscape != null) {
			this.landscapeTransformation = landscape;
			this.landscapeSetting = landscape;
		} else {
			this.landscapeTransformation = Rotation._270;
			this.landscapeSetting = null;
		}
		if (portrait != null) {
			this.portraitTransformation = portrait;
			this.portraitSetting = portrait;
		} else {
			this.portraitTransformation = Rotation._0;
			this.portraitSetting = null;
		}
		// Without an override this can block for up to about 10 seconds while the device is
		// queried.
		if (overrideOrientation == -1) 
			this.orientation = fetchOrientation(device);
		else
			this.orientation = overrideOrientation;
		// Once reversed is true it stays true until reset; otherwise it follows automatorEnabled.
		this.reversed = (this.reversed ? true : device.automatorEnabled);
		updateLandscape();

		if (device.getScreenInjector() != null) 
			device.getScreenInjector().setInjecting(isLandscape());
		

		// Quirk devices ignore the screen size: landscape uses 180 when orientation is 3 and 0
		// otherwise, and portrait uses 90.
		if (orientationIssue) {
			if (orientation == 3)
				this.landscapeTransformation =  Rotation._180;
			else
				this.landscapeTransformation =  Rotation._0;
			this.portraitTransformation = Rotation._90;
		} else {
			// For example, width 1080 and height 1920 give landscape 0 and portrait 90 (270 when
			// reversed), while 1920 by 1080 gives portrait 0 and landscape 270.
			if (height > this.width) { 
				this.landscapeTransformation =  Rotation._0;
				this.portraitTransformation = Rotation._90;
				if (reversed) {
					this.landscapeTransformation =  Rotation._0;
					this.portraitTransformation = Rotation._270;
				}
			} else {
				this.portraitTransformation = Rotation._0;
				this.landscapeTransformation =  Rotation._270;
			}
		}
		// Explicit settings replace every derived default, including the quirk and reversed
		// choices.
		if (landscapeSetting != null)
			this.landscapeTransformation = landscapeSetting;
		if (portraitSetting != null) 
			this.portraitTransformation = portraitSetting; 
		// With a null capture thread, the transformations are kept only in the public fields.
		if (screenCapture != null) {
			screenCapture.setLandscapeRotation(this.landscapeTransformation);
			screenCapture.setPortraitRotation(this.portraitTransformation);
		}
		this.log.warn(new StringBuilder().append("Screen capture orintation transformatopns : PortraitTransformation : ").append(this.portraitTransformation.toString()).append(" , LandscapeTransformation : ").append(this.landscapeTransformation).append(" .").toString());
		this.configured = true;
	}

	// queries the device on a separate thread and waits up to 10 seconds for the answer
	private int fetchOrientation(AbstractAndroidDevice deviceInfo) {
		OrientationFetcher orientationFetcher = new OrientationFetcher(this, deviceInfo);
		orientationFetcher.start();
		// Despite its name, validUntil holds the start time; t is the elapsed milliseconds, so
		// polling stops after about 10000 ms.
		Long validUntil = Long.valueOf(System.currentTimeMillis());
		Long t = Long.valueOf(0L);
		// Polls every 100 ms. An interrupt restores the interrupt flag and stops polling.
		while ((!orientationFetcher.received) && (t.longValue() < 10000L))
			try {
				Thread.sleep(100L);
				t = Long.valueOf(System.currentTimeMillis() - validUntil.longValue());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		// On timeout, the fetcher's current orientation is returned, which is its initial 0 unless
		// the thread has written it since.
		if (!orientationFetcher.received) {
			this.log.error("Time out reached and didn't recieve valid data of full orientation");
		}
		this.log.warn(new StringBuilder().append("Orintation from device is: ").append(orientationFetcher.orientation).toString());
		return orientationFetcher.orientation;
	}

	/**
	 * With an override, 1 counts as landscape and 0 as portrait.
	 */
	public final boolean isLandscape() {
		if (overrideOrientation == -1)
			return landscape;
		else 
			return overrideOrientation > 0 ? true : false;
	}

	/**
	 * Only info with a non-null manufacturer is checked; the model is compared to the list without
	 * regard to case.
	 */
	private void checkDeviceQuirks(DeviceGenericInfo info) {
		if ((info == null) || (info.getManufacture() == null)) {
			return;
		}
		String[] orientationMalfunctionModels = {"KFOT","KFJWI"};
		for (int i = 0; i < orientationMalfunctionModels.length; i++) {
			if (info.getModel().equalsIgnoreCase(orientationMalfunctionModels[i])) {
				this.orientationIssue = true;
				this.log.warn(new StringBuilder().append("The device : ").append(info.getName()).append(" belongs to devices list with orirntation issues").toString());
				break;
			}
		}
	}

	/**
	 * The override, the settings and the transformations are left as they are; the next configure
	 * recomputes the transformations.
	 */
	public final void reset() {
		this.landscape = false;
		this.orientation = 0;
		this.orientationIssue = false;
		this.configured = false;
		this.reversed = false;
	}

	public final void setOrientation(int orientation) {
		this.orientation = orientation;
		updateLandscape();
	}

	/**
	 * Without an override or quirk, landscape is true for orientation 1 or 3 when width exceeds
	 * height, or for 0 or 2 when height exceeds width; for example, orientation 0 at 1080 by 1920
	 * gives true.
	 */
	private void updateLandscape() {
		if (overrideOrientation != -1) { 
			landscape = overrideOrientation % 2 == 1 ? true : false; //0,2=false
			return;
		}
		
		landscape = false;
		if (this.orientationIssue) {
			if ((this.orientation == 1) ||
					(this.orientation == 3)) {
				this.landscape = true;
			}
			return;
		}

		if (((this.orientation == 1) ||
				(this.orientation == 3)) && 
				(this.width > this.height)) {
			this.landscape = true;
			return;
		}
		
		if (((this.orientation == 0) || ( this.orientation == 2)) && 
				(this.height > this.width) && (!this.orientationIssue))
			this.landscape = true;
	}


	/**
	 * Any orientation is reduced to its parity, so 3 becomes 1 and 2 becomes 0; the same parity as
	 * the current override is ignored.
	 */
	@Override
	public final void onChanged(int mOrientation) {
		int o = mOrientation % 2;
		if (o == overrideOrientation) 
			return;
		overrideOrientation = o;
		this.landscape = (o > 0) ? true : false;
		if (this.device != null)
			this.device.setInjecting((o > 0) ? true : false);
		// Because the override is now set, updateLandscape takes its override branch and keeps the
		// landscape value chosen above.
		this.setOrientation(overrideOrientation);
		// Clearing configured lets the next configure call recompute the transformations for the
		// new orientation.
		configured = false;
	}

}
