package com.torlelin.image;

import java.util.Comparator;

/**
 * Orders color counts from highest to lowest count.
 */
final class ColorCountDescComparatorA implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		// Subtracting o1's count from o2's puts higher counts first.
		return ((ColorCount) o2).count - ((ColorCount) o1).count;
	}
}
