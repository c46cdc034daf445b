/*
 * When the properties dialog closes, takes the screen panel out of extraction mode by dropping its
 * handler, repainting and clearing the cached element. It then resets the Object Spy controls.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ScreenshotCloseListener extends WindowAdapter {
	
	private ScreenshotTask task;
	
	ScreenshotCloseListener(ScreenshotTask screenshotTask) {
		this.task = screenshotTask;
	}

	@Override
	public final void windowClosed(WindowEvent e) {
		// Even without a screen panel, the controls below are still reset.
		if (task.parent.dialog.screenPanel != null) {
			task.parent.dialog.screenPanel.extractionHandler = null;
			task.parent.dialog.screenPanel.setExtractionMode(false);
			task.parent.dialog.screenPanel.repaint();
			task.parent.dialog.screenPanel.clearCachedElement();
		}
		//When the properties dialog closes, reset the controls.
		task.parent.resetControls();
	}

}
