/*
 * Renders a device screen with fixed options. OverlayImage.compose applies the region, size, a red
 * clip box, origin, anchor and hotspot marks, cursor, highlight and overlay, and the result may
 * then be shrunk to an expected width.
 */
package com.torlelin.image.agent;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.OverlayImage;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public final class ScreenshotRenderer
{
    public static ScreenshotRenderer create() { return builder().build(); }
    public static ImageOptionsBuilder builder() { return new ImageOptionsBuilder(); }

    private final ImageOptions              options;

    ScreenshotRenderer(ImageOptions options)
    {
        this.options = options;
    }

    public BufferedImage render(Screen screen, boolean probablyScaledDown, int expectedWidth) {
        BufferedImage outImage = OverlayImage.compose(
                screen.getImage(), options.region, options.size,
                options.clipRect, Color.RED, options.origin, options.anchor, options.hotspot,
                options.showCursor, options.highlight, options.overlay
        );

        // Shrinks only when the caller says the image was probably scaled down, width scaling is
        // on, and the image is wider than expected. Height is passed unchanged: a 1080-wide,
        // 1920-high image with expected width 540 becomes 540 by 1920. If resizing fails, the
        // error is logged and the unscaled image is returned.
        if (probablyScaledDown && options.scaleToWidth && outImage.getWidth() > expectedWidth) {

            // scale down to the expected width
            try {
                outImage = ImageUtils.resize(outImage, expectedWidth, outImage.getHeight());
            } catch (Throwable t) {
                Logger.getLogger(getClass()).error("Failed to scale image to desired width " + expectedWidth, t);
            }
        }

        return outImage;
    }
}
