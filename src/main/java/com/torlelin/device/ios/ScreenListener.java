/*
 * Callback that receives each decoded screen image.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

public interface ScreenListener {
	void newScreen(BufferedImage image);
}
