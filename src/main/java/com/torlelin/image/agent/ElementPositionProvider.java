/*
 * Declares lookup of an element's screen point from an element, a locator and a timeout.
 */
package com.torlelin.image.agent;

import java.awt.Point;

public interface ElementPositionProvider {
    Point getPosition(String element, String locator, int timeout);
}
