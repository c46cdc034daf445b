/*
 * Orders AWT Points by ascending x coordinate, casting raw Objects to Point, so region origins can
 * be sorted left to right.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.Comparator;

class PointXComparator implements Comparator {
	
	final ScreenTextRegions owner;

	PointXComparator(ScreenTextRegions owner) {
		this.owner = owner;
	}

	public int compareX(Point o1, Point o2) {
		return o1.x - o2.x;
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareX((Point)arg0, (Point)arg1);
	}
}
