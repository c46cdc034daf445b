/*
 * A touch event that targets an element by zone name, element name and index instead of
 * coordinates. resolvePosition asks the resolver for that element's point and returns a
 * CoordinateEvent with the same finger and touch type.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.R;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.EventVisitor;

import java.awt.Point;

public class ElementEvent extends TouchEvent {
	private final String zone;
	private final String element;
	private final int elementIndex;
	
	public ElementEvent(String zoneName, String element, int elementIndex, int fingerId, TouchType touchType) {
		super(fingerId, touchType);
		// The zone is lower-cased on creation, so Web is stored as web; a null zone name throws
		// here.
		this.zone = zoneName.toLowerCase();
		this.element = element;
		this.elementIndex = elementIndex;
	}

	@Override
	public CoordinateEvent resolvePosition(R resolver) {
		// The resolver's point must be non-negative or the CoordinateEvent constructor throws.
		Point p = resolver.getPosition(getZone(), getElement(), getElementIndex());
		return new CoordinateEvent(p.x, p.y, fingerId, touchType);
	}

	public String getZone() {
		return zone;
	}
	
	public String getElement() {
		return element;
	}
	
	public int getElementIndex() {
		return elementIndex;
	}

	@Override
	public <T> T accept(EventVisitor<T> visitor) {
		return visitor.visitElement(this);
	}

	@Override
	public String toString() {
		return super.toString() + " Zone "+zone+", element: "+element+", index: "+elementIndex;
	}
}
