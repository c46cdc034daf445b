/*
 * Visitor that answers whether an event targets the web zone. Only element events whose zone
 * equals web, ignoring case, yield true; all others yield false.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event.visitor;

import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;

/**
 * Implements the raw type, so its results are Objects and Gesture casts them to Boolean.
 */
public class WebZoneVisitor implements EventVisitor {

	public Boolean checkEvent(TouchEvent event) {
		return false;
	}

	public Boolean checkCoordinate(CoordinateEvent e) {
		return false;
	}

	public Boolean checkElement(ElementEvent e) {
		String zone = e.getZone();
		return null != zone && zone.toLowerCase().equals("web");
	}

	@Override
	public Object visitElement(ElementEvent event) {
		return checkElement(event);
	}

	@Override
	public Object visitCoordinate(CoordinateEvent event) {
		return checkCoordinate(event);
	}

	@Override
	public Object visitEvent(TouchEvent event) {
		return checkEvent(event);
	}
}
