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
		owner.parent.screen.panel.extractionHandler = null;
		owner.parent.screen.panel.setExtractionMode(false);
		owner.parent.screen.panel.repaint();
		owner.parent.screen.panel.clearCachedElement();
		this.owner.parent.restoreControls();
	}
}
