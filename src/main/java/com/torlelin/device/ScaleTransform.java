package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A {@link RectangleMapper} implementation that performs an linear transform on an input rectangle by
 * some scaling factor.
 */
final class ScaleTransform implements RectangleMapper {
    private double scale;

    private ScaleTransform(double scale) {
        this.scale = scale;
    }

    @Override
    public Rectangle map(Rectangle bounds) {
        // Cache the original coordinates of the rectangle's bounds
        int x;
        int y;
        int w;
        int h;

        x = bounds.x;
        y = bounds.y;
        w = bounds.width;
        h = bounds.height;

        // Scale all the individual components of the rectangle bounds
        double newX;
        double newY;
        double newW;
        double newH;

        // Each component is truncated separately, so the far edge can drift: scale 0.5 on x 3,
        // width 3 gives x 1, width 1, right edge 2 rather than 3.
        newX = x * this.scale;
        newY = y * this.scale;
        newW = w * this.scale;
        newH = h * this.scale;

        // Construct a new normalized rectangle from the separate coordinate components
        return new Rectangle((int) newX, (int) newY, (int) newW, (int) newH);
    }

    /**
     * rotated and screenSize are ignored; this mapper never rotates.
     */
    ScaleTransform(double scale, boolean rotated, Dimension screenSize) {
        this(scale);
    }

}
