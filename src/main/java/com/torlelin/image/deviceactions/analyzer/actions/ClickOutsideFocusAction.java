/*
 * Taps a screen corner that lies outside the bounds stored in the keyboard state under the
 * ACTIVITY key, using the screen size held in the device info cache. performAction tries four
 * corners in a fixed order, each inset by one pixel, and clicks the first one that those bounds do
 * not contain; if all four are inside, it throws. Without an ACTIVITY entry it clicks nothing and
 * still returns true.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.KeyboardState;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;

import java.awt.Point;
import java.awt.Rectangle;

public class ClickOutsideFocusAction extends ScrollToElementAction {

	@Override
	protected final boolean performAction() {
		if (parameters.containsKey(ActionDataKey.ACTIVITY)) {
			KeyboardState previousKeyboardState = (KeyboardState) parameters.get(ActionDataKey.ACTIVITY);
			AbstractDevice device = (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
			Rectangle focusedRect = previousKeyboardState.bounds;
			DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getDeviceInfo(device);
			String screenSizeStr = deviceInfo.getScreenSize();
			// The screen size is read as WIDTHxHEIGHT; e.g. "1080x1920" gives width 1080 and
			// height 1920, so the corners are tried as (1,1), (1,1919), (1079,1) and then
			// (1079,1919).
			String[] splittedScreenSize = screenSizeStr.split("x");
			int width = Integer.parseInt(splittedScreenSize[0]);
			int height = Integer.parseInt(splittedScreenSize[1]);
			Point p = new Point(1,1);
			if(!focusedRect.contains(p)){
				device.clickElement(null, -1, p.x, p.y, 1, false, 100);
			} else {
				p = new Point(1,height-1);
				if(!focusedRect.contains(p)){
					device.clickElement(null, -1, p.x, p.y, 1, false, 100);
				} else {
					p = new Point(width-1,1);
					if(!focusedRect.contains(p)){
						device.clickElement(null, -1, p.x, p.y, 1, false, 100);
					} else {
						p = new Point(width-1,height-1);
						if(!focusedRect.contains(p)){
							device.clickElement(null, -1, p.x, p.y, 1, false, 100);
						} else {
							throw new RuntimeException("Can't find an un-focused point on screen");
						}
					}
				}
			}
		}
		
		return true;
		
	}

	@Override
	public final void configure() {
	}

	@Override
	public final String getDescription() {
		return "Click outside focused activity bounds";
	}

}
