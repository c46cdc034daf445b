/*
 * Orders points top to bottom, then left to right. Points compare equal only when both coordinates
 * match. The constructor ignores its argument.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.Comparator;

final class PointComparator
		implements Comparator
{
	PointComparator(PointCache cache)
	{
	}

	@Override
	public final int compare(Object o1, Object o2)
	{
		Point p1 = (Point) o1;
		Point p2 = (Point) o2;
		if (p1.y > p2.y)
			return 1;
		if (p1.y < p2.y) {
			return -1;
		}
		if (p1.x > p2.x)
			return 1;
		if (p1.x < p2.x) {
			return -1;
		}
		return 0;
	}
}
