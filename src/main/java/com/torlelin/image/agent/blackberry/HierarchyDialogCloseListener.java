/*
 * Undoes what HierarchyDumpThread set up once the properties dialog closes: it resets jp's screen
 * view and hierarchy mode, repaints, reinitialises the scene and deselects the Object Spy toggle.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HierarchyDialogCloseListener extends WindowAdapter {

	final HierarchyDumpThread dumpThread;

	HierarchyDialogCloseListener(HierarchyDumpThread i) {
		this.dumpThread = i;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		dumpThread.hierarcy.deviceWindow.jp.setScreenView(null);
		dumpThread.hierarcy.deviceWindow.jp.setHierarcyMode(false);
		dumpThread.hierarcy.deviceWindow.jp.repaint();
		dumpThread.hierarcy.deviceWindow.jp.initScene();
		dumpThread.hierarcy.deviceWindow.jbKbHierarcy.setSelected(false);
	}
}
