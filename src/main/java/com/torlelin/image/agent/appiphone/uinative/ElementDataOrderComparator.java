/*
 * Compares two ElementData records by the top-left corner of rec, then by its size, so a sort with
 * it visits rows top-down and each row left to right.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

/**
 * Same reading order as ElementOrderComparator, applied to rec: y, then x, then area.
 */
public final class ElementDataOrderComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {

		// An argument that is not an ElementData throws ClassCastException here.
		ElementData node1 = (ElementData) o1;
		ElementData node2 = (ElementData) o2;

		int y1 = node1.rec.y;
		int y2 = node2.rec.y;
		if (y1 < y2)
			return -1;
		if (y1 > y2)
			return 1;

		int x1 = node1.rec.x;
		int x2 = node2.rec.x;
		if (x1 < x2)
			return -1;
		if (x1 > x2)
			return 1;

		// For example, at the same corner, a 10x20 rec (area 200) sorts before a 15x15 rec (area
		// 225).
		int area1 = node1.rec.height * node1.rec.width;
		int area2 = node2.rec.height * node2.rec.width;

		if (area1 < area2)
			return -1;

		if (area1 > area2)
			return 1;
		return 0;
	}
}
