package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an application list request: the applications installed on the device.
 */
public class WPApplicationListMsg extends WPGeneralMsg {
	@SerializedName(value = "applications", alternate = { "Applications" })
	private WPApplicationMsg[] applications;

	public WPApplicationMsg[] getApplications() {
		return applications;
	}
}
