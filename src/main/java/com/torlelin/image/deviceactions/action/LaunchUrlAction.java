/*
 * Opens a URL on the device as a LaunchURL action, putting in front of it a browser prefix chosen
 * from the device type when the action is built. A failure is logged, reported in an error dialog
 * and returned as false.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.utils.Dialogs;

public class LaunchUrlAction extends BaseDeviceAction {

	private String url; 
	private String preNativeUrl;
	
	public LaunchUrlAction(Device device, String url) {
		super(device);
		this.url = url;
		this.setType(ActionType.LaunchURL);
		// The prefix comes from the device passed here, while internalExecute opens the URL on
		// getDeviceForExecution().
		preNativeUrl = getNativeUrl(device);
	}

	@Override
	protected boolean internalExecute() {
		try {
			// Both flags are passed as false. On Android a url U is opened as chrome:U, on IOS and
			// IOS_APP as safari:U, and on any other type as U unchanged.
			this.getDeviceForExecution().openUrl(preNativeUrl + url, false, false);
			return true;
		} catch (Exception e) {
			this._log.warn("Failed to launch " + url + " to the device.", e);
			Dialogs.getInstance().reportError("Failed to launch " + url, "URL launch");
			return false;
		}
	}

	// Browser prefix placed before the URL for the given device type
	private String getNativeUrl(Device device) {
	    switch (device.getDeviceInfo().getDeviceType()) {
	        case ANDROID:   return "chrome:";
            case IOS:
            case IOS_APP:   return "safari:";
            default:        return "";
        }
    }

	@Override
	public String getActionDescription() {
		return "Launch URL: " + " " + url;
	}

	@Override
	public int getDurationActionTime() {
		// A fixed 5500 ms, whatever the URL or the device.
		return 5500;
	}

}
