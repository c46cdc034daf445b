package com.torlelin.device.android.instrumentation;

/**
 * The instrumentation's answer to a {@link Command}, read from JSON. On failure status is false,
 * message tells why and causeType is the InternalException type to report it as.
 */
public class Result {
	private boolean status;
	private String message;
	private String causeType;
	private ObjInfo[] objects;

	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getCauseType() {
		return causeType;
	}

	public ObjInfo[] getObjects() {
		return objects;
	}
}
