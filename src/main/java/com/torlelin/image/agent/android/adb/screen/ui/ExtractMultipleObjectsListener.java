/*
 * Action for the multiple-object extract menu item: it calls extractSelectedObjects on the
 * PropertiesDialog it reaches through the popup listener's dialog field.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Handler for 'Extract Selected Objects' item */
final class ExtractMultipleObjectsListener implements ActionListener {

	private TreePopupListener popup;

	ExtractMultipleObjectsListener(TreePopupListener popupListener) {
		this.popup = popupListener;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		this.popup.dialog.extractSelectedObjects();
	}
}
