/*
 * Orders points by y, then by x, which is the row-major order collectPoints produces and binary
 * search relies on.
 */
package com.torlelin.image.match;

import java.awt.Point;
import java.util.Comparator;

final class PointOrderComparator implements Comparator {

    public int comparePoints(Point p1, Point p2) {
        int diff = p1.y - p2.y;
        if (diff == 0)
            diff = p1.x - p2.x;
        return diff;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return comparePoints((Point) o1, (Point) o2);
    }
}
