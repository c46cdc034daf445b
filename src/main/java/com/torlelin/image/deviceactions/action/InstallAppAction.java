/*
 * Installs the application held in the descriptor on the device. It returns false when descriptor
 * or device is missing and throws InternalException for a blacklisted app. Descriptors with an id
 * other than -1 go through findPackageActivity with their version; others through
 * getPackageActivityDetail. The result is true once that call returns; its exceptions reach
 * execute, which logs them.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.utils.MessageBundle;

public class InstallAppAction extends AppAction  {
	private static final long serialVersionUID = 1303663748956911991L;

	public InstallAppAction(Device device, AppDescriptor application) {
		super(device, application);
		type = ActionType.InstallApplication;
	}

	@Override
	public boolean internalExecute() {
		final Device deviceForExecution = getDeviceForExecution();
		if(application == null || deviceForExecution == null) {
			return false;
		}

		_log.info("Start installing " + application.getName() + " application, version " + application.getVersion() + " on device"
				+ deviceForExecution.getDeviceInfo().getName());
		if (application.isBlacklisted()) {
			_log.warn("Failed to install " + application.getName() + " application, version " + application.getVersion() + " The app is blacklisted");
			throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), "OPERATION_FAILURE");
		}

		String appPath = application.toString();
		// The path is the descriptor's toString unless the device is ANDROID and neither override
		// nor instrumented mode applies; then the app file's absolute path is used.
		if(!application.isOverride() && !isInstrumentedMode() && DeviceType.ANDROID.equals(deviceForExecution.getDeviceType())) {
			appPath = application.getAppFile().getAbsolutePath();
		}
		
		boolean override = false;
		if (application.isOverride()) {
			override = true;
		}
		if (application.getId() != -1) {
			deviceForExecution.findPackageActivity(appPath, override, application.getVersion());
		} else {
			deviceForExecution.getPackageActivityDetail(appPath, override);
		}
		
		_log.info("Successfully installed " + application.getName() + " application, version " + application.getVersion() + " on device"
				+ deviceForExecution.getDeviceInfo().getName());
		return true;
	}

	@Override
	public String getActionDescription() {
		return this.toString();
	}
}
