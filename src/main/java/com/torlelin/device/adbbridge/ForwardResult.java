/*
 * Pairs a ResultCode routing code with the bytes to write.
 */
package com.torlelin.device.adbbridge;

public final class ForwardResult {
	public final int code;
	public final byte[] data;
	
	ForwardResult(AdbResponse self, int code, byte[] data) {
		this.code = code;
		this.data = data;
	}

}
