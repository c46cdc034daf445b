package com.torlelin.ui.element;

import java.awt.Point;

/**
 * A straight line from a start point to an end point on the screen, such as the path of a swipe.
 */
public class FiniteLine {
	private final Point start;
	private final Point end;

	public FiniteLine(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}
}
