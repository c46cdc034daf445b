package com.torlelin.image.agent;

import java.awt.Point;

/**
 * Resolves an element of a zone (the index-th match) to its position on the screen, for gesture
 * steps that name elements instead of points.
 */
@FunctionalInterface
public interface R {
	Point getPosition(String zone, String element, int index);
}
