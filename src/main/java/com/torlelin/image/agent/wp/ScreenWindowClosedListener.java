/*
 * When the window closes, takes the dialog's screen panel out of extraction mode, drops its
 * extraction handler and cached element, repaints it and restores the dialog's controls.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ScreenWindowClosedListener extends WindowAdapter {
	
	private ProcessScreenThread context;

	ScreenWindowClosedListener(ProcessScreenThread context) {
		super();
		this.context = context;
	}
	
	@Override
	public final void windowClosed(WindowEvent e) {
		ScreenImagePanel panel = this.context.listener.dialog.screenPanel;
		panel.extractionHandler = null;
		panel.setExtractionMode(false);
		panel.repaint();
		panel.clearCachedElement();
		this.context.listener.restoreControls();
	}
}
