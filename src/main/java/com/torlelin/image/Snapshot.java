package com.torlelin.image;

import com.torlelin.device.mirror.Screen;

import java.awt.image.BufferedImage;

/**
 * One captured screen of a device: the image, its frame index (-1 when unknown) and the name of
 * the device (name and deviceName are the same). timestamp is when the screen was captured, which
 * a copy keeps from the original.
 */
public class Snapshot implements Screen {

	public final BufferedImage image;
	public final int index;
	public final String deviceName;
	public final String name;
	public final long timestamp;

	public Snapshot(BufferedImage image, int index, String name) {
		this(image, index, name, System.currentTimeMillis());
	}

	public Snapshot(BufferedImage image, int index, String name, long timestamp) {
		this.image = image;
		this.index = index;
		this.deviceName = name;
		this.name = name;
		this.timestamp = timestamp;
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
