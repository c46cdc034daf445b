/*
 * Holds the inputs for one gesture (search rectangle, swipe points, pinch centre, two flags and
 * region settings) plus a clip rectangle that can be set after construction.
 */
package com.torlelin.image.agent;

import java.awt.Point;
import java.awt.Rectangle;

import com.torlelin.image.SearchRegion;

public final class GestureParams {
	final Rectangle searchRect;
	final Point swipeStart;
	final Point swipeEnd;
	final Point pinchCenter;
	final boolean pinch;
	final boolean scrollUp;

	final SearchRegion settings;
	/**
	 * Null until setClipRect is called; each call replaces it with a new Rectangle.
	 */
	Rectangle clipRect = null;

	public GestureParams(Rectangle paramRect, Point swipeStart, Point swipeEnd, Point pinchCenter, boolean pinch, boolean scrollUp,
			SearchRegion settings) {
		// Each Rectangle and Point is cloned so later changes to the caller's objects do not reach
		// this instance; null arguments stay null.
		searchRect = paramRect == null ? null : (Rectangle) paramRect.clone();
		this.swipeStart = swipeStart == null ? null : (Point) swipeStart.clone();
		this.swipeEnd = swipeEnd == null ? null : (Point) swipeEnd.clone();
		this.pinchCenter = pinchCenter == null ? null : (Point) pinchCenter.clone();
		this.pinch = pinch;
		this.scrollUp = scrollUp;
		// Rebuilt through the builder, copying only frame, width and height from settings.data.
		this.settings = settings == null ? null
				: SearchRegion.builder().setFrame(settings.data.frame).setWidth(settings.data.width).setHeight(settings.data.height).build();
	}

	public final void setClipRect(int x, int y, int width, int height) {
		this.clipRect = new Rectangle(x, y, width, height);
	}
}
