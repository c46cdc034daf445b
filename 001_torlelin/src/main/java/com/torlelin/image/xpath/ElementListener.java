package com.torlelin.image.xpath;

import com.torlelin.dump.model.UiDump;

/**
 * Receives UiDump elements as they are removed from or added to a tree.
 */
public interface ElementListener {
	public void onElementRemoved(UiDump element);
	public void onElementAdded(UiDump element);
	
}
