package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;

import imagestudio.ProgressDialog;

import java.awt.Point;

/**
 * This task converts the device screen into an element tree and opens the properties dialog for it.
 */
final class ScreenshotTask implements Runnable {
	
	final ObjectSpyToggleListener parent;
	private ProgressDialog progressDialog;
	
	ScreenshotTask(ObjectSpyToggleListener objectSpyToggleListener, ProgressDialog progressDialog) {
		this.parent = objectSpyToggleListener;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		ElementTree tree = null;
		try {
			//Get the device UI hierarchy view
			UiNode screen = parent.dialog.device.getFrame2(false);
			tree = new ElementTree(screen);
			
			// A web dump runs for a non-null screen that is enabled, or for a disabled screen in
			// Chrome. It runs on its own thread and may attach to the tree after this method
			// returns.
			if (screen != null && (!screen.isDisabled() || ((AndroidDeviceController) parent.dialog.device).isChrome())) {
				new WebDumpThread(this, screen, tree).start();
			}
		} catch (RuntimeException exception) {
			// The controls are restored before rethrowing. The finally block still closes the
			// progress dialog.
			parent.resetControls();
			throw exception;
		} finally {
			progressDialog.dispose();
		}
		
		// Cancel is checked after dispose, so a cancelled capture leaves spy mode without opening
		// the properties dialog.
		if (progressDialog.isCanceled()) {
			parent.resetControls();
			parent.dialog.screenPanel.clearCachedElement();
			return;
		}
		
		//Set the extraction handler of the screen panel.
		parent.dialog.screenPanel.extractionHandler = tree;
		parent.dialog.screenPanel.setExtractionMode(true);
		parent.dialog.screenPanel.repaint();
		
		//Add the properties dialog next to the screen dialog.
		parent.dialog.propertiesDialog = new PropertiesDialog(parent.dialog, tree, parent.dialog.device, parent.dialog.screenPanel);
		
		Point location = parent.dialog.getLocation();
		// Placed left of the screen dialog, or at its right edge if that would start before x = 0.
		// For example, at x = 100 with width 300 and a properties width of 250, 100 - 250 = -150,
		// so x becomes 400.
		int propertiesDialogX = location.x - parent.dialog.propertiesDialog.getPreferredSize().width;
		if (propertiesDialogX < 0) {
			propertiesDialogX = location.x + parent.dialog.getWidth();
		}
		int propertiesDialogY = location.y;
		parent.dialog.propertiesDialog.setLocation(propertiesDialogX, propertiesDialogY);
		
		//Register the properties dialog and the screen panel as listeners of the tree.
		tree.addListener("dialog", parent.dialog.propertiesDialog);
		// Both listeners are registered before the properties dialog is shown.
		tree.addListener("panel", parent.dialog.screenPanel);
		parent.dialog.propertiesDialog.setVisible(true);
		
		//Leave object spy once the properties dialog is closed.
		parent.dialog.propertiesDialog.addWindowListener(new ScreenshotCloseListener(this));
	}
}
