package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clears only inspectMode. It neither repaints nor resets the selection, unlike a focus gain.
 */
final class ResetFlagActionListener implements ActionListener {
	private ScreenImagePanel ip;
	
	/**
	 * Constructor takes as a parameter the ScreenImagePanel to reset
	 * 
	 * @param panel The ScreenImagePanel to reset
	 */
	
	ResetFlagActionListener(ScreenImagePanel panel) {
		ip = panel;
	}
	
	/**
	 * Turn off inspect mode of the image panel
	 */
	
	@Override
	public final void actionPerformed(ActionEvent ae) {
		ip.inspectMode = false;
	}
}
