/*
 * Recent-apps action: executing it clears the stored device's state and reports success, and it
 * declares a fixed duration of 2800 ms.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

public class RecentAppsAction extends BaseDeviceAction {

	Device device;
	public RecentAppsAction(Device device) {
		super(device);
		this.device = device;
		type = ActionType.RecentApps;
	}

	@Override
	protected boolean internalExecute() {
		device.clearState();
		return true;
	}

	@Override
	public String getActionDescription() {
		return "Recent Apps";
	}
	
	@Override
	public int getDurationActionTime() {
		return 2800;
	}

}
