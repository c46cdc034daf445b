/*
 * Orders ElementData objects by the x of their rec, smallest first; equal x compares as 0, and any
 * other type fails the cast.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

public final class ElementDataXComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		ElementData node1 = (ElementData) o1;
		ElementData node2 = (ElementData) o2;

		int x1 = node1.rec.x;
		int x2 = node2.rec.x;
		if (x1 < x2) {
			return -1;
		}

		if (x1 > x2) {
			return 1;
		}

		return 0;
	}
}
