package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a method list request: the methods the element offers.
 */
public class WPGetMethodsMsg extends WPGeneralMsg {
	@SerializedName(value = "methods", alternate = { "Methods" })
	private WPMethodMsg[] methods;

	public WPMethodMsg[] getMethods() {
		return methods;
	}
}
