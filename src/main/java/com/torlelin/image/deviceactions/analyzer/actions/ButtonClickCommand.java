/*
 * Presses a hardware key on the device; shouldCloseKeyboard, performAction and getDescription each
 * read that key from the BUTTON parameter. A Back press makes the base prepare check that the
 * follower is on the same page as the leader. performAction skips the press when the keyboard was
 * open on the recorded screen but is already closed now.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.KeyboardState;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;

/**
 * Action for hardware button pressing.
 */
public class ButtonClickCommand extends DeviceCommand {

	@Override
	protected final boolean shouldCloseKeyboard() {
		final DeviceKey button = (DeviceKey) this.parameters.get(ActionDataKey.BUTTON);
		// Back closes an open keyboard, so it turns on the base prepare's page-sync check; other
		// keys keep the base default of false.
		if (DeviceKey.Back.equals(button)) {
			return true;
		}
		return super.shouldCloseKeyboard();
	}

	/**
	 * Configures prerequisites for the action.
	 */
	@Override
	public final void configure() {
	}

	@Override
	public final void prepare(final AbstractDevice device) {
		super.prepare(device);
	}

	@Override
	protected final boolean performAction() {
		final AbstractDevice device = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		final DeviceKey button = (DeviceKey) this.parameters.get(ActionDataKey.BUTTON);
		boolean ret = true;
		final KeyboardState originalActivity = ((KeyboardState) this.parameters.get(ActionDataKey.ORIGINAL_ACTIVITY));
		final KeyboardState currentActivity = ((KeyboardState) this.parameters.get(ActionDataKey.ACTIVITY));
		// Both keyboard states are needed for the check; if either is missing, the press goes
		// ahead.
		if ((originalActivity != null) && (currentActivity != null)) {
			if (originalActivity.keyboardOpen && !currentActivity.keyboardOpen) {// keyboard is closed here already,
																					// ignore action
				throw new CommandIgnoredException("Keyboard is already closed.");
			}
		}
		// Sent as the leader's own click sends it. A failure throws, so this method never
		// returns false.
		ret &= device.writeWith(button);
		if (!ret) {
			throw new RuntimeException("button click failed");
		}
		return ret;
	}

	@Override
	public final String getDescription() {
		final DeviceKey button = (DeviceKey) this.parameters.get(ActionDataKey.BUTTON);
		final KeyboardState originalActivity = ((KeyboardState) this.parameters.get(ActionDataKey.ORIGINAL_ACTIVITY));
		// BUTTON must be set or this throws. A Back press recorded while the keyboard was open is
		// described as closing the keyboard, for example "Close keyboard" instead of "Click Back
		// button".
		if (button.equals(DeviceKey.Back) && ((originalActivity != null) && originalActivity.keyboardOpen)) {
			return "Close keyboard";
		}
		return "Click " + button + " button";
	}

}
