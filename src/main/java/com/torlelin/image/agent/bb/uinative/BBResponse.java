package com.torlelin.image.agent.bb.uinative;

/**
 * The BlackBerry agent's answer, read from JSON: "00" as ResponseCode is success, and a UI dump
 * holds the screen's top level fields.
 */
public class BBResponse {

	public String ResponseCode;
	public BBField[] Fields;
}
