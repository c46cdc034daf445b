/*
 * Base for single recorded input events. It takes its ID from the event time, holds an optional
 * group list, and lazily captures a screenshot and the UI frame from the device, each only once.
 * Subclasses implement execute to replay the event on a given device.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class EventAction extends DeviceAction {
	protected InputEvent event;
	protected UiNode target = null;

	EventAction(AbstractDevice device, InputEvent point) {
		super(device);
		this.event = point;
		// Without an event, the ID comes from the current clock rather than from a recorded time.
		ID = (point != null ? point.getWhen() : System.currentTimeMillis());
	}

	private ArrayList<EventAction> group = null;

	public final ArrayList<EventAction> getGroup() {
		return this.group;
	}

	public final void setGroup(ArrayList<EventAction> group) {
		this.group = group;
	}

	public InputEvent getEvent() {
		return this.event;
	}

	private CachedImage screenshot = null;

	@Override
	public final CachedImage getScreenImage() {
		return this.screenshot;
	}

	@Override
	public final BufferedImage getImage2() {
		if (this.screenshot == null) {
			return null;
		}
		return this.screenshot.getImage();
	}

	/**
	 * KeyAction sets this to true for key presses.
	 */
	protected boolean repeat = false;

	/**
	 * Captures only once. If the device has no screen, nothing is stored and a later call tries
	 * again.
	 */
	public final void loadScreen() {
		if (this.screenshot == null) {
			if (getDevice().getScreen(false) == null) {
				return;
			}
			BufferedImage image = getDevice().getScreen(false).getImage();
			this.screenshot = new CachedImage(image);
		}
	}

	public abstract boolean execute(AbstractDevice paramAbstractDevice);

	@Override
	public final synchronized UiNode getTarget() {
		return this.target;
	}

	/**
	 * Fetches the device frame only while no target is set, so a target already adopted by
	 * MouseAction.resolveLocator is kept.
	 */
	public final synchronized void loadTarget() {
		if (this.target != null) {
			return;
		}
		this.target = getDevice().getFrame(true);
	}

	public final boolean isRepeat() {
		return this.repeat;
	}

	public final void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
