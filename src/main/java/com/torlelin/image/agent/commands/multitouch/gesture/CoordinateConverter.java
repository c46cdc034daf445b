package com.torlelin.image.agent.commands.multitouch.gesture;

import java.awt.Point;

/**
 * Maps a gesture's screen point to the point the device takes (scale, rotation).
 */
@FunctionalInterface
public interface CoordinateConverter {
	Point convert(Point point);
}
