package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

/**
 * Orders matched rectangles as they are read on a portrait screen: top to bottom, then left to
 * right within a row of equal y.
 */
final class TopToBottomComparator implements Comparator<RectMatcher> {

	@Override
	public int compare(RectMatcher a, RectMatcher b) {
		if (a.rec.y != b.rec.y) {
			return a.rec.y < b.rec.y ? -1 : 1;
		}
		if (a.rec.x != b.rec.x) {
			return a.rec.x < b.rec.x ? -1 : 1;
		}
		return 0;
	}
}
