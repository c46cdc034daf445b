package com.torlelin.device.android;

/**
 * A message sent back to the screen server on the device as one line of JSON: its type (such as
 * "screen_accept" or "screen_mode") and a value.
 */
public class ScreenFeedback {
	private String type;
	private String value;

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
