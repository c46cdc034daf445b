/*
 * Holds a fixed 16-byte header template; getHeader returns the shared array itself, so
 * Packet.addHeader copies it before editing.
 */
package com.torlelin.device.ios.usbmux2;

public enum MuxProtocol {
	USBMUXD(new byte[] { (byte)0xF8, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,
			0x08, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00 });
	
private final byte[] header;	
    private MuxProtocol(byte[] header){
    	this.header = header;
    }
	public byte[] getHeader() {
		return header;
	}
}
