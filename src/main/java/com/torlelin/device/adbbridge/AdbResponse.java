/*
 * Holds one device's serial and local flag and the canned adb host replies written by
 * ForwarderHandler. Each construction overwrites the static transportResponse shared by all
 * handlers.
 */
package com.torlelin.device.adbbridge;

public final class AdbResponse {

	final static byte[] okayUnknown = "OKAY0007unknown".getBytes();
	final static byte[] failUsbOrLocal = "FAIL0007unknown".getBytes();
	final static byte[] failEmpty = "FAIL0000".getBytes();
	static byte[] transportResponse;
	
	String serial;
	boolean local;
	
	public AdbResponse(String serial, boolean local) {
		this.serial = serial;
		this.local = local;

		// The payload is the serial plus tab, "device" and newline (8 characters). An 8-character
		// serial gives 16, sent as "0010".
		int msgSize = serial.length() + "\tdevice\n".length();
		String hexMsgSize = toHexLength(msgSize);
		transportResponse =
			String.format("OKAY%s%s\tdevice\n", hexMsgSize, serial).getBytes(); 
	}

	/**
	 * Left-pads the hex length to four digits, as adb host messages need: 20 becomes "14" and then
	 * "0014". Values above 0xFFFF give more than four digits.
	 */
	static String toHexLength(int msgSize) {
		String hexMsgSize = Integer.toHexString(msgSize);
		if (hexMsgSize.length() == 0) {
			hexMsgSize = "000";
		}
		if (hexMsgSize.length() == 1) {
			hexMsgSize = "000" + hexMsgSize;
		}
		if (hexMsgSize.length() == 2) {
			hexMsgSize = "00" + hexMsgSize;
		}
		if (hexMsgSize.length() == 3) {
			hexMsgSize = "0" + hexMsgSize;
		}
		return hexMsgSize;
	}

}
