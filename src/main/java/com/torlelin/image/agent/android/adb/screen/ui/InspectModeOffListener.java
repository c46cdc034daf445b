package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turns inspect mode off
 * 
 */
final class InspectModeOffListener implements ActionListener {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	InspectModeOffListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	/**
	 * Only clears the flag. The selection marker is not reset or repainted here.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.inspectMode = false;
	}
}
