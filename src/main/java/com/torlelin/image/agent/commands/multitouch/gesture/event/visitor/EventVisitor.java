/*
 * Double-dispatch interface for touch events: each event's accept calls the method for its kind
 * (coordinate, element or other) and returns that method's result.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event.visitor;

import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;

public interface EventVisitor<T> {
    T visitEvent(TouchEvent event);
    T visitCoordinate(CoordinateEvent event);
    T visitElement(ElementEvent event);
}
