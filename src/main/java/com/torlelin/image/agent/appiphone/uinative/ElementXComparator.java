/*
 * Orders UiNode objects by the x of their bounds, leftmost first; ties compare as 0, so a stable
 * sort keeps their input order.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.tree.UiNode;

import java.util.Comparator;

public final class ElementXComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		UiNode node1 = (UiNode) o1;
		UiNode node2 = (UiNode) o2;

		int x1 = node1.getBounds().x;
		int x2 = node2.getBounds().x;
		if (x1 < x2) {
			return -1;
		}

		if (x1 > x2) {
			return 1;
		}

		return 0;
	}
}
