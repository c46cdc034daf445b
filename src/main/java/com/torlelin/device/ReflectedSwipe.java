/*
 * Holds a swipe's start and end, a mirror point reflected vertically through the start, and a
 * reversed flag; toString shows only the start.
 */
package com.torlelin.device;

import java.awt.Point;

class ReflectedSwipe {
	private Point start = null;
	private Point mirror = null;
	private Point end = null;
	private boolean reversed = true;

	public ReflectedSwipe(Point start, Point end, boolean reversed) {
		this.start = start;
		this.end = end;
		// The mirror keeps start's x and reflects y: start (100,400) and end (100,300) give mirror
		// (100,500).
		mirror = new Point(start.x, 2 * start.y - end.y);
		this.reversed = reversed;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	public Point getMirror() {
		return mirror;
	}

	public boolean isReversed() {
		return reversed;
	}

	@Override
	public String toString() {
		return "[" + start.getX() + "," + start.getY() + "]";
	}
}
