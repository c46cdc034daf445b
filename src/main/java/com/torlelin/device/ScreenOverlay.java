/*
 * A selection listener for a screen overlay that shows temporary rectangles and arrows, converts
 * points between full-image and screen coordinates, and reports its modes and a disconnected
 * image.
 */
package com.torlelin.device;

import com.torlelin.image.xpath.SelectionListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public interface ScreenOverlay extends SelectionListener {
	void presentTemptRec(Rectangle rect);
	void presentTemptRec(Rectangle rect, int duration);
	double presentTempArrow(Point screenPoint0, Point screenPoint1, boolean head0, boolean head1);
	Point getScreenPoint(Point fullImagePoint);
	Point getRawPoint(Point screenPoint);
	boolean isHierarcyMode();
	boolean isAlt();
	boolean isInObjectSpy();
	BufferedImage getDisconnectedImage();
}
