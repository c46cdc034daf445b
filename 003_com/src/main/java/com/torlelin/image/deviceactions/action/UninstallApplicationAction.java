package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.imagestudio.application.AppDescriptor;

public class UninstallApplicationAction extends AppAction {

	private static final long serialVersionUID = 4456136903753219802L;

	public UninstallApplicationAction(Device device, String appName) {
		super(device, appName);
		type = ActionType.UninstallApplication;
	}

	public UninstallApplicationAction(Device device, AppDescriptor application) {
		super(device, application);
		type = ActionType.UninstallApplication;
	}

	/**
	 * Returns false with no application or device. An exception is stored in exception instead of
	 * thrown, and also yields false.
	 */
	@Override
	public boolean internalExecute() {
		Device device = getDeviceForExecution();
		try {
			if (application == null || device == null) {
				return false;
			}
			_log.info("Start uninstalling " + application.getName() + " on device " + device.getDeviceInfo().getName());
			if (device.uninstallApplication(application.getIdentifier(), true)) {
				return true;
			}
		} catch (Exception e) {
			exception = e;
		}
		return false;
	}

	@Override
	public String getActionDescription() {
		return toString();
	}
}
