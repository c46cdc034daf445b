package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the Windows Phone tool (WP8.exe) and of the instrumentation on the device, read from
 * JSON: a status code (0 is success), its description and the command's value.
 */
public class WPGeneralMsg {
	@SerializedName(value = "statusCode", alternate = { "StatusCode" })
	private int statusCode;
	@SerializedName(value = "statusDescription", alternate = { "StatusDescription" })
	private String statusDescription;
	@SerializedName(value = "value", alternate = { "Value" })
	private String value;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isError() {
		return statusCode != 0;
	}

	@Override
	public String toString() {
		return "statusCode=" + statusCode + ", statusDescription=" + statusDescription + ", value=" + value;
	}
}
