/*
 * Single-byte codes that identify outgoing control messages, taken from ASCII punctuation
 * characters.
 */
package com.torlelin.device.ios;

enum MessageType {
	SCREEN_ACK('='),
	MODIFY_REFRESH_PERIOD('/'),
	MODIFY_QUALITY('%');

	private byte code;

	MessageType(char c) {
		code = (byte)c;
	}

	public byte getCode() {
		return code;
	}

}
