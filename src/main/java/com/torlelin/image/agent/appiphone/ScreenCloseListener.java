/*
 * Resets the screen panel reached through the owner when a window closes, leaving extraction mode
 * with no handler or cached element, then restores the parent's controls.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ScreenCloseListener extends WindowAdapter {

	private WebViewSearchThread owner;

	ScreenCloseListener(WebViewSearchThread owner){
		this.owner = owner;
	}

	@Override
	public final void windowClosed(WindowEvent arg0) {
		owner.parent.dialog.screenPanel.extractionHandler = null;
		owner.parent.dialog.screenPanel.setExtractionMode(false);
		owner.parent.dialog.screenPanel.repaint();
		owner.parent.dialog.screenPanel.clearCachedElement();
		this.owner.parent.restoreControls();
	}
}
