/*
 * Sorts weighted points by rate in descending order, so higher-rate samples come first; equal
 * rates compare as 0.
 */
package com.torlelin.image.match;

import java.util.Comparator;

class RateComparator implements Comparator {

    public int compareByRate(WeightedPoint a, WeightedPoint b) {
        if (a.rate > b.rate) {
            return -1;
        } else if (a.rate < b.rate) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByRate((WeightedPoint) o1, (WeightedPoint) o2);
    }
}
