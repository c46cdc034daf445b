package com.torlelin.image;

import java.awt.image.BufferedImage;

/**
 * One captured screen of a device: the image, its frame index (-1 when unknown) and the name of
 * the device. The same thing as ScreenSource under the name most callers use; name is its
 * deviceName, and timestamp is when the screen was captured, which a copy keeps from the original.
 */
public class Snapshot extends ScreenSource {

	public final String name;
	public final long timestamp;

	public Snapshot(BufferedImage image, int index, String name) {
		this(image, index, name, System.currentTimeMillis());
	}

	public Snapshot(BufferedImage image, int index, String name, long timestamp) {
		super(image, index, name);
		this.name = name;
		this.timestamp = timestamp;
	}
}
