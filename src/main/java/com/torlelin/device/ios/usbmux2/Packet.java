/*
 * Wraps a byte array and can prefix it with the MuxProtocol header, whose first four bytes hold
 * the total length least significant byte first; containHeader detects the prefix by comparing
 * that value with the array length.
 */
package com.torlelin.device.ios.usbmux2;

import java.io.Serializable;
import java.util.Arrays;

public class Packet implements Serializable {

	private static final long serialVersionUID = -575360318565875304L;
	private byte[] data;

	public Packet() {
	}

	/**
	 * Reads the first four bytes as an int, least significant byte first.
	 */
	private int getIntegerFromByte(byte[] bytes) {
		// The top byte is left unmasked, so its sign carries into the result; bytes {0x74, 0, 0,
		// 0} give 116.
		return bytes[3] << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
	}

	public Packet(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "OrderedPacket [data=" + new String(data) + "]";
	}

	// Writes value into bytes at start, least significant byte first
	private void packInt(byte[] bytes, int start, int value) {
		byte lowByte, secondByte, thirdByte, highByte;
		lowByte = (byte) (value & 0xFF);
		secondByte = (byte) ((value & 0xFF00) >> 8);
		thirdByte = (byte) ((value & 0xFF0000) >> 16);
		highByte = (byte) ((value & 0xFF000000) >> 24);
		// For 0x01020304 the bytes end up as 04, 03, 02, 01 from start upward.
		bytes[start + 3] = highByte;
		bytes[start + 2] = thirdByte;
		bytes[start + 1] = secondByte;
		bytes[start] = lowByte;
	}

	public void addHeader(int tag) {
		if (containHeader()) {
			return;
		}
		byte[] packet = new byte[data.length + MuxProtocol.USBMUXD.getHeader().length];
		byte[] header = Arrays.copyOf(MuxProtocol.USBMUXD.getHeader(), 16);
		// Offset 0 gets payload length plus 16, e.g. 100 data bytes give 116, and offset 12 gets
		// the tag; bytes 4 to 11 stay as in the template.
		packInt(header, 0, data.length + 16);
		packInt(header, 12, tag);
		for (int i = 0; i < MuxProtocol.USBMUXD.getHeader().length; i++) {
			packet[i] = header[i];
		}
		for (int i = 0; i < data.length; i++)
			packet[i + MuxProtocol.USBMUXD.getHeader().length] = data[i];
		data = packet;
		getSizeFromHeader();
	}

	public boolean containHeader() {
		if (data == null) {
			return false;
		}
		int size = getSizeFromHeader();
		return size == data.length;
	}

	public int getSizeFromHeader() {
		return getIntegerFromByte(Arrays.copyOfRange(data, 0, 4));
	}

	public byte[] getHeader() {
		int size = 0;
		// Stops at the first position of the byte pair 0x3C, 0x3F and returns the bytes before it;
		// a match at 0 returns null, and no match returns 19 bytes.
		for (int i = 0; i < 20; i++) {
			size = i;
			if (data[i] == (byte)0x3C && data[i + 1] == (byte)0x3F) {
				break;
			}
		}
		if (size == 0) {
			return null;
		}
		return Arrays.copyOfRange(data, 0, size);
	}
}
