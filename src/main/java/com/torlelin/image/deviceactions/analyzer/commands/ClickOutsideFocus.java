/*
 * Taps a screen corner that lies outside the focused activity's bounds, after the inherited
 * scroll-into-view step.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.imagestudio.result.ResultType;

import java.awt.Point;
import java.awt.Rectangle;

public class ClickOutsideFocus extends ScrollIntoView {

	@Override
	public void configure() {
	}
	
	@Override
	protected boolean internalExecute() {
		// Without an activity snapshot there is nothing to tap outside of, so the command succeeds
		// without clicking.
		if (!commandParams.containsKey(ActionDataKey.ACTIVITY)) return true;
		ActivityInfo activity = ((ActivityInfo) commandParams.get(ActionDataKey.ACTIVITY));
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE); 
		tapOutsideBounds(activity.getBounds(), device);
		return true;
	}
	
	private void tapOutsideBounds(Rectangle bounds, AbstractDevice device) {
		String screenSize = device.getDeviceInfo().getScreenSize();
		String [] sizes = screenSize.split("x");
		// The size string is split on "x" into width, then height; for example, "1080x1920" gives
		// 1080 and 1920.
		int width = Integer.parseInt(sizes[0]);
		int height = Integer.parseInt(sizes[1]);
		
		Point p = new Point(1, 1);
		// Corners are tried in the order top-left, bottom-left, top-right, bottom-right, each
		// inset by one pixel. The first corner outside the bounds is tapped, and if the bounds
		// cover all four the command throws.
		if (!bounds.contains(p))
			device.sendClick(null, -1, 1, 1, 1, false, 0);
		else if (!bounds.contains(new Point(1, height - 1)))
			device.sendClick(null, -1, 1, height - 1, 1, false, 100);
		else if (!bounds.contains(new Point(width - 1, 1)))
			device.sendClick(null, -1, width - 1, 1, 1, false, 0);
		else if (!bounds.contains(new Point(width - 1, height - 1)))
			device.sendClick(null, -1, width - 1, height - 1, 1, false, 100);
		else
			throw new RuntimeException("Can't find an un-focused point on screen");
	}

	@Override
	public String getDescription() {
		return "Click outside focused activity bounds";
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

}
