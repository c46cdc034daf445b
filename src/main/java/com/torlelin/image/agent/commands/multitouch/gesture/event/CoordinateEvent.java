/*
 * A touch event at fixed screen coordinates, so it is already resolved and resolvePosition returns
 * itself. convert maps its point through a CoordinateConverter into a new event with the same
 * finger and touch type.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.R;
import com.torlelin.image.agent.commands.multitouch.gesture.CoordinateConverter;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.EventVisitor;

import java.awt.Point;

public class CoordinateEvent extends TouchEvent {
	/**
	 * Package-visible so OffsetElementEvent can add its offset to the resolved point.
	 */
	final int x, y;
	
	public CoordinateEvent(int x, int y, int fingerId, TouchType touchType) {
		super(fingerId, touchType);
		// Negative coordinates are rejected here, which also covers the results of convert and of
		// offset sums.
		if(x<0 || y<0) throw new IllegalArgumentException("Coordinates must be non-negative - "+"x="+x+", y="+y+".", null);
		this.x = x;
		this.y = y;
	}

	@Override
	public CoordinateEvent resolvePosition(R resolver) {
		return this;
	}

	@Override
	public Point getPosition() {
		return new Point(x, y);
	}

	@Override
	public TouchEvent convert(CoordinateConverter converter) {
		Point p = converter.convert(new Point(x,y));
		return new CoordinateEvent(p.x, p.y, fingerId, getTouchType());
	}

	@Override
	public <T> T accept(EventVisitor<T> visitor) {
		return visitor.visitCoordinate(this);
	}

	@Override
	public String toString() {
		return super.toString() + " Coordinates: "+x+", "+y;
	}
}
