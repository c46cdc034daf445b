/*
 * Starts an element capture on an image context taken from one of two sources: the tree popup's
 * dialog, or a screen panel passed in directly.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractObjectListener implements ActionListener {
	final TreePopupListener panel;
	ScreenImagePanel screenPanel;

	ExtractObjectListener(TreePopupListener elementmenubuilder) {
		panel = elementmenubuilder;
	}

	/** From the screen's element menu: the screen panel is the dialog's image context itself. */
	ExtractObjectListener(ScreenImagePanel screenPanel) {
		// A null panel marks the screen-panel constructor, and actionPerformed checks it to pick
		// the capture context. The other constructor leaves screenPanel null.
		panel = null;
		this.screenPanel = screenPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("propertiesDialog.extractObject", this);
		com.torlelin.image.ElementCapture extractor = new com.torlelin.image.ElementCapture(new com.torlelin.image.CaptureContext(panel != null ? panel.dialog.imageContext : screenPanel));
		extractor.captureElement();
	}
}
