/*
 * Compares two Point objects by x alone, giving a negative result when the first lies further
 * left; the TextLine argument is ignored.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.Comparator;

/**
 * Orders points by their x coordinate.
 */
final class PointXComparator implements Comparator {
	PointXComparator(TextLine line) {
	}

	@Override
	public final int compare(Object o1, Object o2) {
		Point p1 = (Point) o1;

		return p1.x - ((Point) o2).x;
	}
}
