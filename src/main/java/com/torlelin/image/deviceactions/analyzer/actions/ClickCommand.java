/*
 * Clicks the center of the CONSUMER element. Subclasses change only the click count, the hold time
 * and the action name, through getClickCount, getHoldTime and getActionName. prepare extends the
 * base prepare by stopping an open keyboard and taking a new pre-action screenshot. A click that
 * throws is reported as a failure with the exception stored in results, not as an exception.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.KeyboardState;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;

public class ClickCommand extends ScrollToElementAction {

	@Override
	public final void prepare(AbstractDevice device) {
		super.prepare(device);
		// CommandRunner passes null, so the device comes from the DEVICE parameter here, just as
		// it does in the base prepare.
		if (device == null) {
			device = ((AbstractDevice) this.parameters.get(ActionDataKey.DEVICE));
		}

		final KeyboardState currentActivity = (KeyboardState) this.parameters.get(ActionDataKey.ACTIVITY);
		// ACTIVITY was just refreshed by the base prepare. When the keyboard is stopped,
		// PRE_SCREEN is taken again and replaces the base prepare's screenshot, so it shows the
		// screen without the keyboard.
		if ((currentActivity != null) && currentActivity.keyboardOpen) {
			device.stopAll();
			Screen ss = device.getScreen(true);
			this.results.put(ActionStatus.PRE_SCREEN, new CachedImage(ss.getImage()));
		}
	}

	@Override
	protected final boolean performAction() {
		final UiNode element = (UiNode) this.parameters.get(ActionDataKey.CONSUMER);
		final AbstractDevice device = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		final Point offset = DeviceCommand.getCenter(element);
		// A center beyond the screen width or height throws, and CommandRunner records that as an
		// execution exception.
		if ((device.getScreenBoundsSize().width < offset.x)
				|| (device.getScreenBoundsSize().height < offset.y)) {
			throw new RuntimeException("Element's center isn't on screen");
		} else {
			try {
				device.clickElement(null, -1, offset.x, offset.y, this.getClickCount(), false,
						this.getHoldTime());
			} catch (Exception ex) {
				this.results.put(ActionStatus.EXECUTION_EXCEPTION, ex);
				return false;
			}
		}
		return true;
	}

	protected int getClickCount() {
		return 1;
	}

	protected int getHoldTime() {
		return 100;
	}

	@Override
	public final String getDescription() {
		final String el = (String) this.parameters.get(ActionDataKey.DISPLAYED_IDENTIFICATION);
		// Without DISPLAYED_IDENTIFICATION there is no description, and execute then logs "null".
		if (el == null) {
			return null;
		}
		return this.getActionName() + " " + el;
	}

	protected String getActionName() {
		return "Click";
	}

	@Override
	public final void configure() {
	}

}
