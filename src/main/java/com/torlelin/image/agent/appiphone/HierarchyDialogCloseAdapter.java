/*
 * When the properties dialog closes, takes the screen view out of hierarchy mode by clearing its
 * node tree, repainting and re-initialising the scene, then restores the toolbar through the
 * toggle listener's reset.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HierarchyDialogCloseAdapter extends WindowAdapter {
	final HierarchyToggleListener hierarchyListener;

	HierarchyDialogCloseAdapter(HierarchyToggleListener hierarchyListener1) {
		super();
		hierarchyListener = hierarchyListener1;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		hierarchyListener.panel.jp.setScreenView(null);
		hierarchyListener.panel.jp.setHierarcyMode(false);
		hierarchyListener.panel.jp.repaint();
		hierarchyListener.panel.jp.initScene();
		hierarchyListener.resetHierarchyState();
	}
}
