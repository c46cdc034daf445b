/*
 * An element event shifted by a fixed pixel offset: it resolves the element's point through
 * ElementEvent and then adds offsetX and offsetY.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.R;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.EventVisitor;

public class OffsetElementEvent extends ElementEvent {
	private final int offsetX, offsetY;
	
	public OffsetElementEvent(String zone, String element, int elementIndex, int offsetX, int offsetY, int fingerId, TouchType touchType) {
		super(zone, element, elementIndex, fingerId, touchType);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public CoordinateEvent resolvePosition(R resolver) {
		CoordinateEvent event = super.resolvePosition(resolver);
		// E.g. an element at 100,40 with offset -10,5 gives 90,45; a sum below zero makes the
		// CoordinateEvent constructor throw.
		return new CoordinateEvent(event.x + offsetX, event.y + offsetY, fingerId, touchType);
	}

	/**
	 * Visited as an element, so the web zone check still applies to its zone.
	 */
	@Override
	public <T> T accept(EventVisitor<T> visitor) {
		return visitor.visitElement(this);
	}

	@Override
	public String toString() {
		return super.toString() + " With offset "+offsetX+", "+offsetY;
	}
}
