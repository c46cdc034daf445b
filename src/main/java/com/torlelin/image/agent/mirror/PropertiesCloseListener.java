/*
 * Undoes object-spy mode when the properties dialog closes: it drops the element tree from the
 * screen panel, leaves extraction mode, repaints, clears the cached element and unselects the spy
 * toggle.
 */
package com.torlelin.image.agent.mirror;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PropertiesCloseListener extends WindowAdapter {
	private DumpWorker worker;

	PropertiesCloseListener(DumpWorker worker) {
		this.worker = worker;
	}

    @Override
    public final void windowClosed(WindowEvent e) {
        worker.owner.window.screenPanel.extractionHandler = null;
        worker.owner.window.screenPanel.setExtractionMode(false);
        worker.owner.window.screenPanel.repaint();
        worker.owner.window.screenPanel.clearCachedElement();
        worker.owner.window.spyToggle.setSelected(false);
    }
}
