/*
 * Integer connection states used by ServerSession; INITIAL is the field default before any check.
 */
package com.torlelin.image.agent.cloud2;

public final class ErrorCode {
	public static final int INITIAL = 1;
	public static final int CONNECTED = 2;
	public static final int DISCONNECTED = 3;
}
