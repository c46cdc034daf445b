/*
 * Callbacks the element tree fires on selection changes and attachment.
 */
package com.torlelin.image.tree;

public interface SelectionListener {
	void onSelectionChanged(UiNode node);
	void onAttached(UiNode selected);
}
