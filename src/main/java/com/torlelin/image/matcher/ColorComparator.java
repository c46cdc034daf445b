package com.torlelin.image.matcher;

import java.util.Comparator;

/**
 * Orders cells by gray level, darkest first. Values are 0 to 255, so the subtraction cannot
 * overflow.
 */
final class ColorComparator
implements Comparator {
    ColorComparator(ColorGridMatcher colorGridMatcher) {
    }

    @Override
    public final int compare(Object object, Object object2) {
        ColoredPoint coloredPoint = (ColoredPoint)object;
        ColoredPoint coloredPoint2 = (ColoredPoint)object2;
        return coloredPoint.color - coloredPoint2.color;
    }
}
