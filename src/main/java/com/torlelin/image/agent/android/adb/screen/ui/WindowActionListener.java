package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs the action of the device window's controller
 * 
 */
final class WindowActionListener implements ActionListener {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	WindowActionListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	/**
	 * Runs the controller of the device's current window, which must exist.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.device.getWindow().getController().execute();
	}
}
