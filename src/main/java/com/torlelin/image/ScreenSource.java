package com.torlelin.image;

import java.awt.image.BufferedImage;

/**
 * One captured screen image of a device, with its frame index (-1 when unknown) and the name of
 * the device it came from.
 */
public class ScreenSource {
	public final BufferedImage image;
	public final int index;
	public final String deviceName;
	public final long time = System.currentTimeMillis();

	public ScreenSource(BufferedImage image, int index, String deviceName) {
		this.image = image;
		this.index = index;
		this.deviceName = deviceName;
	}

	public BufferedImage getImage() {
		return image;
	}
}
