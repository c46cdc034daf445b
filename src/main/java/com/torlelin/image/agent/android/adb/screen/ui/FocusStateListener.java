package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Mirrors the panel's focus into its hasFocus flag.
 */
final class FocusStateListener implements FocusListener {
	private ScreenImagePanel cp;
	
	/**
	 * Constructor takes an instance of the ScreenImagePanel
	 * @param comp The ScreenImagePanel
	 */
	
	FocusStateListener(ScreenImagePanel comp) {
		cp = comp;
	}
	
	/**
	 * Implementation of FocusListener
	 */
	
	@Override
	public final void focusLost(FocusEvent fe) {
		cp.hasFocus = false;
	}
	
	/**
	 * Implementation of FocusListener
	 */
	
	@Override
	public final void focusGained(FocusEvent fe) {
		// Gaining focus also leaves inspect mode and clears the selection, then repaints so the
		// change shows.
		cp.hasFocus = true;
		cp.inspectMode = false; 
		cp.selectionTool.reset();
		cp.repaint();
	}
}
