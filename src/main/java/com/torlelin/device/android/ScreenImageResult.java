package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * The answer to a request for the next automator screen image: running is false when the screen
 * collector did not start in time, failed stays true until an image was taken.
 */
public class ScreenImageResult {
	public boolean running = true;
	public boolean failed = true;
	public BufferedImage image = null;
}
