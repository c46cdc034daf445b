// Stand-in for com.android.monkeyrunner.adb.image.ImageUtils (monkeyrunner, not served by Maven
// Central): turns a ddmlib RawImage (a framebuffer read over adb) into a BufferedImage.
package com.android.monkeyrunner.adb.image;

import com.android.ddmlib.RawImage;

import java.awt.image.BufferedImage;

public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Each pixel is read with RawImage.getARGB, which knows the framebuffer's bit layout. A 16-bit
	 * framebuffer takes 2 bytes a pixel, any other depth bpp/8.
	 */
	public static BufferedImage convertImage(RawImage rawImage) {
		BufferedImage image = new BufferedImage(rawImage.width, rawImage.height, BufferedImage.TYPE_INT_ARGB);
		int bytesPerPixel = rawImage.bpp >> 3;
		int index = 0;
		for (int y = 0; y < rawImage.height; y++) {
			for (int x = 0; x < rawImage.width; x++) {
				image.setRGB(x, y, rawImage.getARGB(index));
				index += bytesPerPixel;
			}
		}
		return image;
	}
}
