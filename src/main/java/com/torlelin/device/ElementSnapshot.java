/*
 * A mutable record of an element's timing, message, geometry and drag data. copy returns a shallow
 * clone, so the Rectangle, Point and drag objects are shared, or null if cloning throws; clear
 * resets every field.
 */
package com.torlelin.device;

import java.awt.Point;
import java.awt.Rectangle;

class ElementSnapshot implements Cloneable {
	public long startTime = 0;
	public String message = null;
	public long endTime = 0;
	public Rectangle bounds = null;
	public long duration = 0;
	public Point location = null;
	public long lastUpdate = 0;
	public DragSegment extras = null;
	public DragGesture meta = null;

	public ElementSnapshot copy() {
		try {
			return (ElementSnapshot) super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void clear() {
		startTime = 0;
		message = null;
		endTime = 0;
		bounds = null;
		duration = 0;
		location = null;
		lastUpdate = 0;
		extras = null;
		meta = null;
	}
}
