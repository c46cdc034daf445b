/*
 * Base for actions that act on an application of a device. One constructor takes a ready
 * descriptor. The other builds a descriptor from one identifier: it stores it as the package name
 * on ANDROID, as the bundle identifier on IOS_APP and as the app name otherwise, and tags the
 * descriptor with the device type. Subclasses record a failure in exception and a result in
 * operationSucceeded.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.AppiumManager;
import com.torlelin.image.agent.appium.BrowserSettings;
import com.torlelin.imagestudio.apps.AppDescriptor;

public abstract class AppAction extends BaseDeviceAction {
	private static final long serialVersionUID = 1496624687579289604L;

	AppDescriptor application = null;

	String packageName = null;

	protected Exception exception = null;
	protected boolean operationSucceeded;

	public AppDescriptor getApplication() {
		return application;
	}

	public String getPackageName() {
		return packageName;
	}

	AppAction(Device device, AppDescriptor application) {
		super(device);

		this.application = application;
	}
	
	/**
	 * packageName stays null when the descriptor constructor is used, so toString falls back to
	 * the descriptor and ClearAppDataAction refuses to run.
	 */
	AppAction(Device device, String packageName) {
		super(device);

		this.packageName = packageName;

		application = new AppDescriptor();

		if(device.getDeviceType() == DeviceType.ANDROID) {
			application.setPackageName(packageName);
		} else if(device.getDeviceType() == DeviceType.IOS_APP) {
			application.setBundleIdentifier(packageName);
		} else {
			application.setAppName(packageName);
		}
		application.setType(device.getDeviceType());
	}

	public Exception getException() {
		return exception;
	}

	public boolean hasOperationSucceeded() {
		return operationSucceeded;
	}

	@Override
	public String toString() {
		if(packageName != null) {
			return packageName;
		} else {
			return application.toString();
		}
	}
	
	/**
	 * Only when AppConfig.isTmOnly is set does the app's INSTRUMENT capability decide, and a
	 * missing capability counts as false; in every other configuration the answer is true.
	 */
	public boolean isInstrumentedMode() {
		if (AppConfig.isTmOnly) {
			return (AppiumManager.MANAGER.getAppCapabilityValue(
								application, BrowserSettings.INSTRUMENT) != null)
								&&
							 (Boolean)AppiumManager.MANAGER
									.getAppCapabilityValue(
											application, BrowserSettings.INSTRUMENT);
		} else {
			return true;
		}
	}
}
