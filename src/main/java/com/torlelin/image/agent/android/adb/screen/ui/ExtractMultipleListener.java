/*
 * Handles the screen panel's menu action that extracts several selected objects at once.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Records the action, then leaves multi-element extraction to the properties dialog.
 */
class ExtractMultipleListener implements ActionListener {
	final ScreenImagePanel panel;

	ExtractMultipleListener(ScreenImagePanel elementmenubuilder) {
		panel = elementmenubuilder;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The device window's dialog is cast to PropertiesDialog, so any other dialog type makes
		// this handler throw ClassCastException.
		ActionTracker.externalActionPerformed("propertiesDialog.extractMultipleObjects", this);
		((PropertiesDialog) panel.device.getDeviceWindow().getDialog()).extractSelectedObjects();
	}
}
