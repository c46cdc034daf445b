/*
 * Supplies neutral defaults for the DeviceAction contract, so a simple action only has to
 * implement its execution and getActionDescription. Every screenshot, cached image, dump, activity
 * and screen-provider accessor returns null, the action is not atomic and its duration is zero.
 * Whether the action runs is decided by the inherited forExecution flag.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.Device;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ScreenSource;

import java.awt.image.BufferedImage;

public abstract class BaseDeviceAction extends DeviceAction {

	private static final long serialVersionUID = 5626296312943644678L;

	/**
	 * Package-private, so only action classes in this package can extend it.
	 */
	BaseDeviceAction(Device device) {
		super(device);
	}

	@Override
	public BufferedImage getPreActionScreenShot() {
		return null;
	}

	@Override
	public BufferedImage getPostActionScreenShot() {
		return null;
	}

	@Override
	public CachedImage getPreCachedImage() {
		return null;
	}

	@Override
	public CachedImage getPostCachedImage() {
		return null;
	}

	@Override
	public ActionType getType() {
		return super.getType();
	}

	@Override
	public ViewNode getPreNativeSearchElement() {
		return null;
	}

	@Override
	public ActivityInfo getRunningActivityInfo() {
		return null;
	}

	@Override
	public boolean isAtomic() {
		return false;
	}

	public abstract String getActionDescription();

	@Override
	public ScreenSource getScreenProvider() {
		return null;
	}

	@Override
	protected boolean shouldExecute() {
		return this.forExecution;
	}
	
	/**
	 * Default of zero; LaunchUrlAction overrides it with a fixed duration.
	 */
	public int getDurationActionTime() {
		return 0;
	}
	
}
