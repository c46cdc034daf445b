package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handler for 'Ignore' context menu item. Hides selected element, adds it to
 * 'highlighted' list, and triggers repaint
 */
final class IgnoreActionListener implements ActionListener {

	private UiNode node;
	private TreePopupListener popup;

	IgnoreActionListener(final TreePopupListener popupListener,
			UiNode hierarchyObject) {
		this.popup = popupListener;
		node = hierarchyObject;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The node is hidden and added to highlightedElements even when there is no device or
		// screen panel. Only the repaint is skipped then.
		node.setVisible(false);
		this.popup.dialog.highlightedElements.add(node);
		ScreenImagePanel androidScreen;
		if (this.popup.dialog.device == null
				|| (androidScreen = this.popup.dialog.device
						.getAndroidScreen()) == null) {
			return;
		}
		androidScreen.repaint();
	}
}
