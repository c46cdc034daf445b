/*
 * Routing codes: OK goes to the remote side, FAIL is answered locally.
 */
package com.torlelin.device.adbbridge;

public final class ResultCode {

	public static final int OK = 1;
	public static final int FAIL = 2;
	private static final int[] codes = new int[] {
		OK, FAIL
	};
	
}
