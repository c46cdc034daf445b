/*
 * Holds a swipe's start and end points, an upward flag, and the end point mirrored across the
 * start point's horizontal line.
 */
package com.torlelin.device;

import java.awt.Point;

class SwipeGesture {
	private Point start = null;
	private Point mirroredEnd = null;
	private Point end = null;
	private boolean upward = true;

	public SwipeGesture(Point start, Point end, boolean upward) {
		super();
		this.start = start;
		this.end = end;
		// end point mirrored vertically around the start point
		this.mirroredEnd = new Point(start.x, 2 * start.y - end.y);
		this.upward = upward;

	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	public Point getMirroredEnd() {
		return mirroredEnd;
	}

	public boolean isUpward() {
		return upward;
	}

	@Override
	public String toString() {
		// Shows only the start point, using Point's double getters, so it prints "[100.0,500.0]".
		return "[" + start.getX() + "," + start.getY() + "]";
	}
}
