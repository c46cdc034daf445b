package com.torlelin.recorder.data;

import com.torlelin.device.dump.ViewNode;

/**
 * What a device reports of its native UI at a point that a recorded action touched: the element
 * found there, which later searches for the action start from. A device that cannot look at its
 * UI reports no data.
 */
public class NativeData {
	private final ViewNode searchElement;

	public NativeData(ViewNode searchElement) {
		this.searchElement = searchElement;
	}

	/**
	 * The element found at the point, or null when none was found.
	 */
	public ViewNode getSearchElement() {
		return searchElement;
	}
}
