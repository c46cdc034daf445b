package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an application launch; remoteAddress is the device address found while launching.
 */
public class WPLaunchApplicationMsg extends WPGeneralMsg {
	@SerializedName(value = "remoteAddress", alternate = { "RemoteAddress" })
	private String remoteAddress;

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
