package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One message of an agent's UI automator screen stream (AndroidDevicesService
 * .createScreenStream): an encoded screen image.
 */
public class ScreenData implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] image;

	public ScreenData(byte[] image) {
		this.image = image;
	}

	public byte[] getImage() {
		return image;
	}
}
