/*
 * Runs off the event thread to dump the device's view hierarchy into a NodeTree, starting
 * WebDumpThread to add web content to it. It then hands the tree to jp and opens a
 * PropertiesDialog beside the window. The progress dialog is always disposed; a RuntimeException
 * from the dump deselects the toggle and is rethrown. Cancellation is checked only after the dump
 * returns, so by then the web dump has already started; in that case the toggle and scene are
 * reset instead of showing the tree.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.NodeTree;
import com.torlelin.settings.DumpSettings;

import imagestudio.LoadingDialog;

import java.awt.Point;

class HierarchyDumpThread extends Thread {

	final HierarchyToggleListener hierarcy;
	final LoadingDialog progressDialog;

	HierarchyDumpThread(HierarchyToggleListener toggleListener,
			LoadingDialog progressDialog) {
		this.hierarcy = toggleListener;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		NodeTree tree = null;

		try {
			ViewNode n = hierarcy.deviceWindow.device
					.dumpHierarchy(DumpSettings.getDumpMode(), new String[0]);

			tree = new NodeTree(n);
			new  WebDumpThread(this,tree).start();

		} catch (RuntimeException e) {
			hierarcy.deviceWindow.jbKbHierarcy.setSelected(false);
			throw e;
		} finally {
			progressDialog.dispose();
		}

		if (progressDialog.isCancled()) {

			hierarcy.deviceWindow.jbKbHierarcy.setSelected(false);
			hierarcy.deviceWindow.jp.initScene();
			return;
		}

		hierarcy.deviceWindow.jp.setScreenView(tree);
		hierarcy.deviceWindow.jp.setHierarcyMode(true);
		hierarcy.deviceWindow.jp.repaint();
		hierarcy.deviceWindow.dialog = new PropertiesDialog(hierarcy.deviceWindow,
				tree, hierarcy.deviceWindow.device, hierarcy.deviceWindow.jp);

		Point point = hierarcy.deviceWindow.getLocation();

		// Puts the dialog left of the window, or right of it when that would go off-screen: a
		// window at x=100 with a 300-wide dialog gives -200, so x becomes 100 plus the window
		// width.
		int x = point.x
				- (int) hierarcy.deviceWindow.dialog
						.getPreferredSize().width;

		if (x < 0) {
			x = point.x + hierarcy.deviceWindow.getWidth();
		}

		int y = point.y;
		hierarcy.deviceWindow.dialog.setLocation(x, y);
		tree.addListener("dailog", hierarcy.deviceWindow.dialog);
		tree.addListener("panel", hierarcy.deviceWindow.jp);
		hierarcy.deviceWindow.dialog.setVisible(true);

		hierarcy.deviceWindow.dialog
				.addWindowListener(new HierarchyDialogCloseListener(this));

	}
}
