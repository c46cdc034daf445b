package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * One installed application: its product id.
 */
public class WPApplicationMsg {
	@SerializedName(value = "appId", alternate = { "AppId" })
	private String appId;

	public String getAppId() {
		return appId;
	}
}
