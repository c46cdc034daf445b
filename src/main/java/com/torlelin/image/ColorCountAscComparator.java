package com.torlelin.image;

import java.util.Comparator;

/**
 * Orders color counts from lowest to highest count.
 */
final class ColorCountAscComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		// Subtracting o2's count from o1's puts lower counts first.
		return ((ColorCount) o1).count - ((ColorCount) o2).count;
	}
}
