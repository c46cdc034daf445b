/*
 * Application action that uninstalls an app from the device by its identifier. Its public
 * launchApplication method takes a separate path: it picks a launch target and launch flags by
 * device type. On Android, before launching, it installs the app when the app is not listed and
 * not yet on the device. Errors from uninstalling are stored in the exception field, while errors
 * from launching go to an error dialog.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.image.agent.InternalException;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.apps.BlacklistChecker;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.MessageBundle;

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

	@Override
	public boolean internalExecute() {
		Device device = getDeviceForExecution();
		try {
			// A missing application or device fails without any device call.
			if (application == null || device == null) {
				return false;
			}
			_log.info("Start uninstalling " + application.getName() + " on device " + device.getDeviceInfo().getName());
			if (device.uninstallApplication(application.getIdentifier(), true)) {
				return true;
			}
		} catch (Exception e) {
			// The exception is kept in the inherited field instead of being thrown, and the method
			// reports false.
			exception = e;
		}
		return false;
	}

    /**
     * Launches the application on the device instead of uninstalling it, installing it first on an
     * Android device that does not hold it. Errors are shown in an error dialog.
     */
    public boolean launchApplication() {
        Device device = getDeviceForExecution();
        try {
            if ((application != null) && (device != null)) {
                // A blacklisted app throws here. The catch below turns that into an error dialog,
                // and no launch happens.
                if (application.isBlacklisted()) {
                    throw new InternalException(null, MessageBundle
                            .getString("application.blacklist.message"),
                            InternalException.OPERATION_FAILURE);
                } else if (DeviceUtils.isIosType(device.getDeviceType())) {
                    // iOS launches are always instrumented and never relaunched.
                    launchApp(getActivity(device), true, false);

                } else if (device.getDeviceType().equals(DeviceType.WP8)) {
                    // WP8 uses the application's toString() as the target, with both flags set.
                    launchApp(application.toString(), true, true);
                } else {
                        // Instrumentation is on only in instrumented mode and when the device
                        // settings are not WATCH. The relaunch flag also needs instrumentation
                        // that the app allows.
                        boolean instrument = isInstrumentedMode() && !device.getSettings().equals(DeviceCategory.WATCH);
                        boolean relaunchFlag = instrument && !(application.isInstrumentationDisabled());
                        // Only apps not listed by BlacklistChecker are checked. The cast requires
                        // an AndroidDeviceController, and the check receives the relaunch flag.
                        if (!BlacklistChecker.isListed(application) && !((AndroidDeviceController) device).isAppInstalled(application.getPackageName(), relaunchFlag )) {
                            // The install runs directly and synchronously through internalExecute,
                            // before the launch on the next line.
                            new InstallAppAction(device, application).internalExecute();
                        }
                        launchApp(getActivity(device), instrument, false);
                }
            }
        } catch (Exception e) {
            Dialogs.getInstance().reportError(
                    e.getMessage(),
                    MessageBundle
                            .getString("application.Launch.ErrorDialog.title"));
        }
        return false;
    }

    /**
     * A listed app uses its listed activity. A real iOS device uses "task:" plus the bundle id.
     * Every other case uses the application's toString().
     */
    private String getActivity(Device device) {
        if (BlacklistChecker.isListed(application)) {
            return BlacklistChecker.getListedActivity(application);
        } else {
            if (DeviceUtils.isIosType(device.getDeviceType()) && !device.isEmulator()) {
                return "task:" + application.getBundleId();
            } else {
                return (application.toString());
            }
        }
    }

    private void launchApp(String activity, boolean instrumented, boolean relaunch) {
        String key = "instrumented";
        // The device receives the two flags under the keys "instrumented" and "relaunch".
        ArgumentMap argMap = ArgumentMap.empty().put(key, instrumented).put("relaunch", relaunch);
        getDeviceForExecution().launchApplication(activity, argMap);
    }

	@Override
	public String getActionDescription() {
		return toString();
	}
}
