package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;

/**
 * Receives ViewNode elements as they are removed from or added to a tree.
 */
public interface ElementListener {
	public void onElementRemoved(ViewNode element);
	public void onElementAdded(ViewNode element);
	
}
