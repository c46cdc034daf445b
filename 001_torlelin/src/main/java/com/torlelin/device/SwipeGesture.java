/*
 * Holds a swipe's start and end points; toString prints both coordinates as doubles, e.g.
 * "[10.0,20.0] -> [30.0,40.0]".
 */
package com.torlelin.device;

import java.awt.Point;

class SwipeGesture {

	private Point start = null;
	private Point end = null;

	public SwipeGesture(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "[" + start.getX() + "," + start.getY() + "] -> [" + end.getX() + "," + end.getY() + "]";
	}

}
