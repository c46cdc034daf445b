/*
 * Shakes the device chosen for execution when the action runs; it takes no parameters and its
 * description is fixed.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

public class ShakeDeviceAction extends BaseDeviceAction {

	private static final long serialVersionUID = -5466570018460723808L;

	public ShakeDeviceAction(Device device) {
		super(device);
		type = ActionType.Shake;
	}

	/**
	 * Always reports success; an exception from shake propagates.
	 */
	@Override
	protected boolean internalExecute() {
		// The device comes from getDeviceForExecution, not from a field stored at construction.
		getDeviceForExecution().shake();
		return true;
	}

	@Override
	public String getActionDescription() {
		return "Shake Device";
	}

}
