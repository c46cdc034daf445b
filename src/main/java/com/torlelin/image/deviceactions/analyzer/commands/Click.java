/*
 * Taps the target element at its centre after the inherited scroll-into-view step. If the keyboard
 * is open it is closed first, and a fresh screen is then stored as PRE_SCREEN. Subclasses change
 * only the click count, the press duration and the action name used in the description.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.result.ResultType;

import java.awt.Point;

public class Click extends ScrollIntoView {

	@Override
	public void configure() {}
	
	@Override
	public void prepareExecution(AbstractDevice adevice) {
		super.prepareExecution(adevice);
		AbstractDevice device = adevice;
		// Uses the device stored in the parameters when none is passed in.
		if (device == null) device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		ActivityInfo activity = (ActivityInfo) commandParams.get(ActionDataKey.ACTIVITY);
		if (activity != null && activity.isKeyboardOpen()) {
			device.closeKeyboard();
			// The screen is captured again only after the keyboard is closed, so that PRE_SCREEN
			// shows the layout the click will act on.
			commandResults.put(ActionStatus.PRE_SCREEN, new CachedImage(device.getScreen(true).getImage()));
		}
	}

	@Override
	protected boolean internalExecute() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		Point center = centerOf(consumer);
		if (device.getScreenSize().width < center.x || device.getScreenSize().height < center.y) {
			throw new RuntimeException("Element's center isn't on screen");
		}
		try {
			device.sendClick(null, -1, center.x, center.y, getClickCount(), false, getPressDuration());
		} catch (Exception e) {
			// A failure while sending the click is stored under EXECUTION_EXCEPTION and returned
			// as false instead of being thrown.
			commandResults.put(ActionStatus.EXECUTION_EXCEPTION, e);
			return false;
		}
		return true;
	}
	
	protected int getClickCount() {
		return 1;
	}
	
	protected int getPressDuration() {
		return 100;
	}

	@Override
	public String getDescription() {
		String identification = (String) commandParams.get(ActionDataKey.DISPLAYED_IDENTIFICATION);
		// Returns null when no displayed identification was recorded; otherwise it gives, for
		// example, "Click OK".
		if (identification == null) return null;
		return getActionName() + " " + identification; 
	}

	protected String getActionName() {
		return "Click";
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

}
