/*
 * Builds the element tree for object-spy mode on a background thread. It fetches the UI tree from
 * the session, wraps it, and starts a web dump thread that attaches web content to the same tree
 * while this thread goes on. Unless the progress dialog reports cancellation, it switches the
 * screen panel into extraction mode and opens a properties dialog, whose closing is handled by
 * PropertiesCloseListener.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;

import imagestudio.ProgressDialog;

import java.awt.Point;

final class DumpWorker extends Thread {
	final SpyToggleListener owner;
	private ProgressDialog dialog;

	DumpWorker(SpyToggleListener owner, ProgressDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		ElementTree tree;
		try {
			UiNode fullTree = owner.window.session.getFrame2(false);
			tree = new ElementTree(fullTree);

			Thread t = new WebDumpThread(this, tree);
			t.start();
		} catch (RuntimeException ex) {
			owner.window.spyToggle.setSelected(false);
			// A failed fetch unselects the toggle before rethrowing, so the window is not left
			// looking as if spy mode were on.
			throw ex;
		} finally {
			dialog.dispose();
		}

		if (dialog.isCancelled()) {
			owner.window.spyToggle.setSelected(false);
			owner.window.screenPanel.clearCachedElement();
			return;
		}

		owner.window.screenPanel.extractionHandler = tree;
		owner.window.screenPanel.setExtractionMode(true);
		owner.window.screenPanel.repaint();

		owner.window.propertiesDialog = new PropertiesDialog(owner.window, tree, owner.window.session, owner.window.screenPanel);
		Point location = owner.window.getLocation();
		// Example: a window at x 100 with a dialog 300 wide gives -200, so the dialog goes to the
		// window's right edge instead.
		int x = location.x - owner.window.propertiesDialog.getPreferredSize().width;
		if (x < 0) {
			// no room on the left, place the dialog to the right of the window
			x = location.x + owner.window.getWidth();
		}
		owner.window.propertiesDialog.setLocation(x, location.y);
		tree.addListener("dailog", owner.window.propertiesDialog);
		tree.addListener("panel", owner.window.screenPanel);

		owner.window.propertiesDialog.setVisible(true);
		owner.window.propertiesDialog.addWindowListener(new PropertiesCloseListener(this));
	}
}
