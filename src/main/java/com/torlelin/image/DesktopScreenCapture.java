package com.torlelin.image;

import com.torlelin.device.mirror.DeviceScreen;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Takes a picture of the whole local desktop.
 */
public class DesktopScreenCapture {

	/**
	 * isMirror marks a capture for the mirror view; the picture is the same.
	 */
	public DeviceScreen capture(boolean isMirror) {
		try {
			Rectangle bounds = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			BufferedImage image = new Robot().createScreenCapture(bounds);
			return new DeviceScreen(image, 0, this, "desktop");
		} catch (AWTException e) {
			throw new RuntimeException("Cannot capture the desktop screen", e);
		}
	}
}
