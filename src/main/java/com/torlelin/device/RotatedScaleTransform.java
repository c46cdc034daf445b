package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;

final class RotatedScaleTransform implements RectangleMapper {
    private double scale;
    private boolean rotated;
    private Dimension screenSize;

    private RotatedScaleTransform(double scale, boolean rotated, Dimension screenSize) {
        this.scale = scale;
        this.rotated = rotated;
        this.screenSize = screenSize;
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

        newX = x * this.scale;
        newY = y * this.scale;
        newW = w * this.scale;
        newH = h * this.scale;

        if (rotated) {
            // Quarter turn after scaling: x from y, y = height - x - width, width and height
            // swapped. Example: scale 2, height 1000, (10,20,30,40) gives (40,920,80,60).
            return new Rectangle((int) newY, (int) (this.screenSize.height - newX - newW), (int) newH,
                    (int) newW);
        } else {
            // Construct a new normalized rectangle from the separate coordinate components
            return new Rectangle((int) newX, (int) newY, (int) newW, (int) newH);
        }
    }

    /**
     * The rotated argument is replaced with true, so instances built here always take the rotated
     * branch.
     */
    RotatedScaleTransform(double scale, boolean rotated, Dimension screenSize, byte b) {
        this(scale, true, screenSize);
    }
}
