package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.action.KeyEventAction;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;

public class ActionCommand extends DeviceCommand {
	
	@Override
	protected final boolean shouldCloseKeyboard() {
		return false;
	}
	/**
	 * Configures prerequisites for the action
	 */
	@Override
	public final void configure() {
	}

	@Override
	public final void prepare(final AbstractDevice device) {
		super.prepare(device);
	}

	/**
	 * Runs the KeyEventAction stored under ACTION_KEY_ACTION on the device stored under DEVICE. Both
	 * must be set, and the result is the action's own return value.
	 */
	@Override
	protected final boolean performAction() {
		final AbstractDevice device = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		final KeyEventAction action = (KeyEventAction) this.parameters.get(ActionDataKey.ACTION_KEY_ACTION);
		final boolean ret = action.internalExecute(device);
		return ret;
	}

	@Override
	public final String getDescription() {
		return null;
	}

}
