package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * One frame handed out by an image provider: the image (null when none came), whether the
 * provider was running, and whether the device showed its screen from the background.
 */
public class ImageInfo {

	public BufferedImage img = null;

	public boolean running = true;

	public boolean isInBackground = false;
}
