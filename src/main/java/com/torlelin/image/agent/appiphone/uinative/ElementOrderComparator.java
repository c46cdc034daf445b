/*
 * Orders UiNode objects top to bottom, then left to right, then smaller area first, by their
 * bounds; e.g. two nodes at (5,10) sized 20x10 and 15x15 have areas 200 and 225, so the first
 * sorts earlier.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.tree.UiNode;

import java.util.Comparator;

public final class ElementOrderComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		UiNode node1 = (UiNode) o1;
		UiNode node2 = (UiNode) o2;

		int y1 = node1.getBounds().y;
		int y2 = node2.getBounds().y;
		if (y1 < y2) {
			return -1;
		}
		if (y1 > y2) {
			return 1;
		}

		int x1 = node1.getBounds().x;
		int x2 = node2.getBounds().x;
		if (x1 < x2) {
			return -1;
		}
		if (x1 > x2) {
			return 1;
		}

		int area1 = node1.getBounds().height * node1.getBounds().width;
		int area2 = node2.getBounds().height * node2.getBounds().width;

		if (area1 < area2) {
			return -1;
		}

		if (area1 > area2) {
			return 1;
		}
		return 0;
	}
}
