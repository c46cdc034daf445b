package com.torlelin.cloudagent.api.wp;

import java.io.Serializable;

/**
 * One screen image of a Windows Phone device, as the device host agent's screen service sends it:
 * the image bytes that the reader decodes as a whole frame.
 */
public class WPSlicedImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] slicesData;

	public WPSlicedImage(byte[] slicesData) {
		this.slicesData = slicesData;
	}

	public byte[] getSlicesData() {
		return slicesData;
	}
}
