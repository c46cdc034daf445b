package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * One method an element offers, read from JSON: its prototype, such as
 * "Int32 Add(Int32 a, Int32 b)".
 */
public class WPMethodMsg {
	@SerializedName(value = "prototype", alternate = { "Prototype" })
	private String prototype;

	public String getPrototype() {
		return prototype;
	}
}
