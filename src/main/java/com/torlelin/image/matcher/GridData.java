/*
 * Per-template result of ColorGridMatcher.prepare: cells sorted darkest first, centroid moments,
 * and the count of non-white pixels.
 */
package com.torlelin.image.matcher;

final class GridData {
    public ColoredPoint[] cells = null;
    public Moments moments = null;
    public int nonWhiteCount = 0;

    GridData() {
    }
}
