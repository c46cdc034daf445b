/*
 * Sample points that ContrastMatcher caches per template for its quick rejection checks.
 */
package com.torlelin.image.matcher;

import java.awt.Point;

final class AnchorPoints {
    public Point anchor = null;
    public Point secondAnchor = null;
    public Point gapStart = null;
    public Point gapEnd = null;

    AnchorPoints() {
    }
}
