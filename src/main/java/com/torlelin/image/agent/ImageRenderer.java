/*
 * Turns a device screen frame into an image using options fixed when the renderer was built. The
 * frame is composed with the region, size, clip, offsets, inversion, smoothing and frame settings,
 * always with red as the colour argument, and then optionally scaled down.
 */
package com.torlelin.image.agent;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.OverlayImage;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public final class ImageRenderer {
	private final RenderOptions options;

	public static ImageRenderer create() {
		return builder().build();
	}

	public static ImageRendererBuilder builder() {
		return new ImageRendererBuilder();
	}

	ImageRenderer(RenderOptions options) {
		this.options = options;
	}

	public BufferedImage renderImage(Screen frame, boolean scaleToWidth, int width) {
		BufferedImage image = frame.getImage();
		image = OverlayImage.compose(image, options.region, options.size, options.clip, Color.RED, options.origin, options.offset, options.anchor, options.invertColors, options.smoothing, options.frame);
		// Scaling needs both the call's flag and the option, and it only ever shrinks, passing the
		// current height. A resize failure is logged and the unscaled composed image is returned.
		if (scaleToWidth && options.scaleToWidth && image.getWidth() > width) {
			try {
				image = ImageUtils.resize(image, width, image.getHeight());
			} catch (Throwable e) {
				Logger.getLogger(getClass()).error("Failed to scale image to desired width " + width, e);
			}
		}
		return image;

	}
}
