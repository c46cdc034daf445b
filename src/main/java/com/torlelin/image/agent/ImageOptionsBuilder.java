/*
 * Fills one ImageOptions through chained setters and hands it to a ScreenshotRenderer. Point,
 * Rectangle and overlay arguments are copied, so later changes to the caller's objects do not
 * reach the options. build passes the same options object it holds, so setters called after build
 * also change renderers already built from this builder.
 */
package com.torlelin.image.agent;

import com.torlelin.image.OverlayImage;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ImageOptionsBuilder {
    private final ImageOptions options;

    public ImageOptionsBuilder() {
        this.options = new ImageOptions(this);
    }

    public ImageOptionsBuilder setClipRect(Rectangle clipRect) {
        // Cloned so the caller can reuse or change its Rectangle without affecting the render.
        options.clipRect = clipRect == null ? null : (Rectangle) clipRect.clone();
        return this;
    }

    public ImageOptionsBuilder setOrigin(Point origin) {
        options.origin = origin == null ? null : (Point) origin.clone();
        return this;
    }

    /**
     * A zone as the origin is drawn as a box around it.
     */
    public ImageOptionsBuilder setOrigin(Rectangle zone) {
        // A Rectangle origin sets the clip rectangle, which the renderer draws as a red box, and
        // leaves the point origin unchanged.
        return setClipRect(zone);
    }

    public ImageOptionsBuilder setAnchor(Point anchor) {
        options.anchor = anchor == null ? null : (Point) anchor.clone();
        return this;
    }

    public ImageOptionsBuilder setHotspot(Point hotspot) {
        options.hotspot = hotspot == null ? null : (Point) hotspot.clone();
        return this;
    }

    public ImageOptionsBuilder setShowCursor(boolean showCursor) {
        options.showCursor = showCursor;
        return this;
    }

    public ImageOptionsBuilder setHighlight(boolean highlight) {
        options.highlight = highlight;
        return this;
    }

    public ImageOptionsBuilder setScaleToWidth(boolean scaleToWidth) {
        options.scaleToWidth = scaleToWidth;
        return this;
    }

    public ImageOptionsBuilder setOverlay(OverlayImage image) {
        // The overlay is rebuilt from its source, width and height, so only those three properties
        // carry over.
        options.overlay = image == null ? null : OverlayImage.builder().source(image.getSource()).width(image.getWidth()).height(image.getHeight()).build();
        return this;
    }

    public ImageOptionsBuilder setRegion(int x, int y, int w, int h) {
        // Each call replaces the previous region; there is no way to reset it to null here.
        options.region = new Rectangle(x, y, w, h);
        return this;
    }

    public ImageOptionsBuilder setSize(int w, int h) {
        options.size = new Dimension(w, h);
        return this;
    }

    public ScreenshotRenderer build() { return new ScreenshotRenderer(options); }
}
