/*
 * Holds a gesture's start and end points, a reversible flag, and a mirror point derived from them.
 */
package com.torlelin.device;

import java.awt.Point;

class Segment {
	
	private Point start = null;
	private Point mirror = null;
	private Point end = null;

	private boolean reversible = true;
	
	public Segment(final Point start, final Point end, final boolean reversible) {
		super();
		this.start = start;
		this.end = end;
		// The mirror reflects end's y through start, at start's x: start (100,200) and end
		// (150,260) give (100,140).
		this.mirror = new Point(start.x, 2 * start.y - end.y);
		this.reversible = reversible;
	}

	public Point getStart() {
		return this.start;
	}
	
	public Point getEnd() {
		return this.end;
	}
	
	public Point getMirror() {
		return this.mirror;
	}
	
	public boolean isReversible() {
		return this.reversible;
	}

	public String toString() {
		return "[" + start.getX() + "," + start.getY() + "]";
	}
}
