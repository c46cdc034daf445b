/*
 * Holds the index, bounds, exactness flag and parent bounds of one element lookup. find replays
 * that lookup against any XPath and root node through the ElementLocator singleton.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.FoundElement;

import java.awt.Rectangle;

public class ElementQuery {

	final int index;
	final Rectangle bounds;
	final boolean exact;
	final Rectangle parentBounds;

	public ElementQuery(int index, Rectangle bounds, boolean exact,
			Rectangle parentBounds) {
		super();
		this.index = index;
		this.bounds = bounds;
		this.exact = exact;
		this.parentBounds = parentBounds;
	}

	public FoundElement find(String xpath, ViewNode rootNode) {
		return ElementLocator.getInstance().findElementByIndex(index, bounds,
				exact, parentBounds, xpath, rootNode);
	}
}
