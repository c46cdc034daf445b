/*
 * Hides a dump node from the screen view. It clears the node's visible flag, records the node in
 * the dialog's ignoredElements, and then repaints the screen panel.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IgnoreElementListener implements ActionListener {
	final com.torlelin.device.dump.ViewNode element;
	final TreePopupListener panel;

	IgnoreElementListener(TreePopupListener elementmenubuilder, com.torlelin.device.dump.ViewNode viewnode) {
		panel = elementmenubuilder;
		element = viewnode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Ignore", this);
		element.setVisible(false);
		panel.dialog.ignoredElements.add(element);
		// The repaint comes last, so it sees both the cleared visibility flag and the updated
		// ignored list.
		panel.dialog.repaintPanelScreen();
	}
}
