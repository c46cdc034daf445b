package com.torlelin.device.mirror;

import java.awt.image.BufferedImage;

/**
 * One captured frame of a device's screen.
 */
public interface Screen {

	BufferedImage getImage();

	/**
	 * The frame's number in the device's capture sequence, -1 when not known
	 */
	int getIndex();

	/**
	 * When the frame was captured, in milliseconds since the epoch
	 */
	long getTimestamp();

	/**
	 * The name of the device (or other source) that captured the frame; null when not known
	 */
	default String getName() {
		return null;
	}

	default int getWidth() {
		return getImage().getWidth();
	}

	default int getHeight() {
		return getImage().getHeight();
	}
}
