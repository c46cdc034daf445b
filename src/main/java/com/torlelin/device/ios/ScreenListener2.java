/*
 * Callback for each new screen image; TitanScreenReader.close passes null.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

public interface ScreenListener2 {
	void newScreen(BufferedImage image);
}
