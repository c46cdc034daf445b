package com.torlelin.recorder.data;

import com.torlelin.device.dump.ViewNode;

import java.awt.Point;

/**
 * What a device reports of its native UI at a point that a recorded action touched: the element
 * found there, which later searches for the action start from. A device that cannot look at its
 * UI reports no data.
 */
public class NativeData {
	private final ViewNode searchElement;
	private final Point point;

	public NativeData(ViewNode searchElement) {
		this(searchElement, null);
	}

	public NativeData(ViewNode searchElement, Point point) {
		this.searchElement = searchElement;
		this.point = point;
	}

	/**
	 * The point that was looked at, or null when it is not known.
	 */
	public Point getPoint() {
		return point;
	}

	/**
	 * The element found at the point, or null when none was found.
	 */
	public ViewNode getSearchElement() {
		return searchElement;
	}
}
