/*
 * Mutable holder for one image, which stays null until a producer assigns it.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.image.BufferedImage;

public final class ImageHolder {
	public BufferedImage image = null;
}
