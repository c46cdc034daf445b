/*
 * Holds a web element's rectangle in page coordinates together with its scroll state and device
 * pixel ratio; NativeCoordinates reads its width to compute a scale ratio. The fields are
 * package-private, so code in this package can read them directly.
 */
package com.torlelin.device;

import java.awt.Rectangle;

public class WebCoordinates {
	Rectangle bounds = new Rectangle();
	int scrollOffset = 0;
	boolean scrolled = false;
	/**
	 * -1 until the constructor sets it.
	 */
	double devicePixelRatio = -1;
	/**
	 * Stays null until setScrollArea is called.
	 */
	Rectangle scrollArea = null;

	protected WebCoordinates(int x, int y, int width, int height, boolean scrolled, int scrollOffset, double devicePixelRatio) {
		this.bounds.x = x;
		this.bounds.y = y;
		this.bounds.width = width;
		this.bounds.height = height;
		this.devicePixelRatio = devicePixelRatio;
		this.scrolled = scrolled;
		this.scrollOffset = scrollOffset;
	}

	protected boolean isScrolled() {
		return scrolled;
	}

	protected void setScrollArea(Rectangle scrollArea) {
		this.scrollArea = scrollArea;
	}

	public int getWidth() {
		return bounds.width;
	}

	public int getY() {
		return bounds.y;
	}

	public int getX() {
		return bounds.x;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Web Coordinate system, ");
		sb.append("rectangel: " + bounds + ", ");
		sb.append((scrolled ? "is scrolled by " + scrollOffset : "not scrolled"));
		return sb.toString();
	}

}
