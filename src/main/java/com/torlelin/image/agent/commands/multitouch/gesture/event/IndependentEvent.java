/*
 * A touch event without a position, such as a touch up. isCoordinateIndependent reports true so
 * Gesture passes it through unresolved, since resolvePosition throws.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.R;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.EventVisitor;

public class IndependentEvent extends TouchEvent {
	public IndependentEvent(int fingerId, TouchType touchType) {
		super(fingerId, touchType);
	}
	
	@Override
	public CoordinateEvent resolvePosition(R resolver) {
		throw new InternalException(null, "Error - trying to convert coordinate independent event", "INTERNAL_ERROR");
	}

	@Override
	public boolean isCoordinateIndependent() {
		return true;
	}

	/**
	 * Routes to visitEvent, so the web zone check yields false for it.
	 */
	@Override
	public <T> T accept(EventVisitor<T> visitor) {
		return visitor.visitEvent(this);
	}

	@Override
	public String toString() {
		return super.toString() + " Independent of coordinate";
	}
}
