/*
 * Holds the start and end points of a swipe, which DeviceActionListener stores in the overlay and
 * prints in captions.
 */
package com.torlelin.device;

import java.awt.Point;

class DragSegment {
	private Point start = null;
	private Point end = null;

	public DragSegment(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	/**
	 * Example: points (1,2) and (3,4) print as "[1.0,2.0] -> [3.0,4.0]".
	 */
	public String toString() {
		return "[" + start.getX() + "," + start.getY() + "] -> [" + end.getX() + "," + end.getY() + "]";
	}
}
