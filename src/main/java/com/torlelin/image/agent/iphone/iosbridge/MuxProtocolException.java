package com.torlelin.image.agent.iphone.iosbridge;

/** A usbmux message that breaks the protocol: a wrong length, version, type or result. */
public class MuxProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public MuxProtocolException(String message) {
		super(message);
	}
}
