/*
 * Orders ColoredPoint values by ascending color, so sorting template cells puts the darkest first.
 */
package com.torlelin.image.matcher;

import java.util.Comparator;

final class ColorComparator
implements Comparator {
    ColorComparator(ColorGridMatcher colorGridMatcher) {
    }

    @Override
    public final int compare(Object o1, Object o2) {
        ColoredPoint p1 = (ColoredPoint)o1;
        ColoredPoint p2 = (ColoredPoint)o2;
        return p1.color - p2.color;
    }
}
