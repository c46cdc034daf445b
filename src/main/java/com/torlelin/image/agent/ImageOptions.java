/*
 * Holds the settings a screenshot render uses, filled in through the builder that owns it. Every
 * field starts null or false, except scaleToWidth, which starts true.
 */
package com.torlelin.image.agent;

import com.torlelin.image.OverlayImage;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

class ImageOptions {
    final ImageOptionsBuilder owner;
    Rectangle clipRect;
    Point origin;
    Point anchor;
    Point hotspot;
    boolean showCursor;
    boolean highlight;
    boolean scaleToWidth;
    OverlayImage overlay;
    Rectangle region;
    Dimension size;

    ImageOptions(ImageOptionsBuilder owner) {
        this.owner = owner;
        this.clipRect = null;
        this.origin = null;
        this.anchor = null;
        this.hotspot = null;
        this.showCursor = false;
        this.highlight = false;
        // Width scaling is on by default, so rendered images shrink to the expected width unless
        // the caller turns it off.
        this.scaleToWidth = true;
        this.overlay = null;
        this.region = null;
        this.size = null;
    }
}
