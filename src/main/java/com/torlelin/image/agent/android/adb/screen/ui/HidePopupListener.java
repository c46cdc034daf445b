/*
 * Hides the node selected in the panel's extraction handler by marking it invisible, then repaints
 * the panel so the change shows; without a handler or a selection it does nothing.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hide the selected node
 * 
 */
final class HidePopupListener implements ActionListener {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	HidePopupListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (panel.extractionHandler != null) {
			UiNode lastSelectedNode = panel.extractionHandler.getSelected();
			if (lastSelectedNode == null) {
				return;
			}
			lastSelectedNode.setVisible(false);
			panel.repaint();
		}
	}
}
