package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;

public final class RotatingScaleTransform implements RectangleMapper {
    private double scale;
    private boolean rotated;
    private Dimension screenSize;
    private boolean legacyOrientation;
    private String version;

    public RotatingScaleTransform(double scale, boolean rotated, Dimension screenSize, boolean legacyOrientation, String version) {
        this.scale = scale;
        this.rotated = rotated;
        this.screenSize = screenSize;
        this.legacyOrientation = legacyOrientation;
        this.version = version;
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

        // Rotates only when legacyOrientation is set or the version does not start with "8";
        // version must then be non-null. Example: scale 1, height 800, (10,20,30,40) becomes
        // (20,760,40,30).
        if (rotated && (legacyOrientation || !version.startsWith("8"))) {
            return new Rectangle((int) newY, (int) (this.screenSize.height - newX - newW), (int) newH,
                    (int) newW);
        } else {
            // Construct a new normalized rectangle from the separate coordinate components
            return new Rectangle((int) newX, (int) newY, (int) newW, (int) newH);
        }
    }
}
