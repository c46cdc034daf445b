/*
 * Base for actions built from a non-empty list of recorded events. It takes its device, ID, check
 * switches and success flag from the first event, and delegates the screenshot and target to that
 * event. getDuration measures from the first event's time to the last event's time.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.image.tree.UiNode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class GroupedAction extends DeviceAction {
	protected int lastIndex;

	GroupedAction(ArrayList<EventAction> actions) {
		super(actions.get(0).getDevice());
		this.checkScreen = actions.get(0).checkScreen;
		this.checkImage = actions.get(0).checkImage;
		this.checkDevice = actions.get(0).checkDevice;
		this.checkWeb = actions.get(0).checkWeb;
		this.success = actions.get(0).success;
		this.actions = actions;
		// lastIndex is fixed at construction, so later changes to the list do not move it.
		this.lastIndex = (actions.size() - 1);
		ID = ((EventAction) actions.get(0)).getID();
	}

	protected ArrayList<EventAction> actions = null;

	public final ArrayList<EventAction> getActions() {
		return this.actions;
	}

	/**
	 * Both the first and last events must be non-null. For events at 1000 ms and 1800 ms, this
	 * returns 800.
	 */
	public final long getDuration() {
		return this.actions.get(this.lastIndex).getEvent().getWhen()
				- this.actions.get(0).getEvent().getWhen();
	}

	@Override
	public final BufferedImage getImage2() {
		CachedImage screen = getScreenImage();
		return screen == null ? null : screen.getImage();
	}

	@Override
	public final CachedImage getScreenImage() {
		return this.actions.get(0).getScreenImage();
	}

	@Override
	public UiNode getTarget() {
		return this.actions.get(0).getTarget();
	}
}
