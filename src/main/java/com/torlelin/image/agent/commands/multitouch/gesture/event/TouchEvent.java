/*
 * Base class for gesture events, carrying a finger id and a touch type; subclasses decide how a
 * position is resolved. By default an event needs resolution, has no position, is left unchanged
 * by coordinate conversion and is visited through visitEvent.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.R;
import com.torlelin.image.agent.commands.multitouch.gesture.CoordinateConverter;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.EventVisitor;

import java.awt.Point;

public abstract class TouchEvent {

	protected final int fingerId;
	protected final TouchType touchType;

	public TouchEvent(int fingerId, TouchType touchType) {
		this.fingerId = fingerId;
		this.touchType = touchType;
	}

	public abstract CoordinateEvent resolvePosition(R resolver);

	public TouchType getTouchType() {
		return touchType;
	}

	public int getFingerId() {
		return fingerId;
	}

	public boolean isCoordinateIndependent() {
		return false;
	}

	/**
	 * Among these classes only CoordinateEvent overrides this, so events must be resolved before a
	 * caller asks for a point.
	 */
	public Point getPosition() {
		throw new InternalException(null, "No position available for this ui event ("+this.getClass().getName()+")",
				"INTERNAL_ERROR");
	}

	/**
	 * Events without coordinates have nothing to convert and are returned as they are.
	 */
	public TouchEvent convert(CoordinateConverter converter){
		return this;
	}
	
	public <T> T accept(EventVisitor<T> visitor) {
		return visitor.visitEvent(this);
	}

	@Override
	public String toString() {
		return touchType + " event with finger "+fingerId;
	}
}
