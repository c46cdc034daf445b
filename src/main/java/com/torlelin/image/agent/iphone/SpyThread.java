/*
 * Does the object-spy work that SpyToggleListener starts, off the event thread. It dumps the app's
 * UI elements and, if the dump is non-null, builds an ElementTree from the device frame and starts
 * a WebDumpWorker on it. The progress dialog is disposed on every path. If the user cancelled or
 * no tree was built, the spy and device buttons are reset. Otherwise the screen panel enters
 * extraction mode and a properties dialog opens beside the window, and both are registered as tree
 * listeners.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.agent.appiphone.WebDumpWorker;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;

import imagestudio.ProgressDialog;

import java.awt.Point;
import java.awt.image.BufferedImage;

final class SpyThread extends Thread
{
	final SpyToggleListener owner;
	private ProgressDialog dialog;

	SpyThread(final SpyToggleListener owner, final ProgressDialog dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void run()
	{
		ElementTree elementsTree = null;
		try {
			final UIElement[] elements = owner.owner.device.dumpElements(-1, -1, false, true, false, false, false, null);

			// A null dump is reported as an app not built for automation, and the tree stays null,
			// so the reset branch below runs.
			if (elements != null) {
				UiNode image = owner.owner.device.getFrame2(false);

				elementsTree = new ElementTree(image);
				WebDumpWorker dumper = new WebDumpWorker(elementsTree, owner.owner.device, owner.owner, elementsTree
						.getRoot());
				dumper.execute();
			} else {
				dialog.dispose();
				ImageStudioHelpers.reportError("Please verify your application was build with the iOS automation framework",
						"Spy");
			}
		}
		catch(RuntimeException e) {
			owner.owner.spyButton.setSelected(false);
			owner.owner.homeButton.setEnabled(true);
			owner.owner.rotateButton.setEnabled(true);
			owner.owner.closeKeyboardButton.setEnabled(true);

			// Controls are restored before the rethrow; finally still disposes the dialog, and the
			// code after it is skipped.
			throw e;
		}
		finally {
			dialog.dispose();
		}

		if (dialog.isCancelled() || elementsTree == null) {
			owner.owner.spyButton.setSelected(false);
			owner.owner.homeButton.setEnabled(true);
			owner.owner.rotateButton.setEnabled(true);
			owner.owner.closeKeyboardButton.setEnabled(true);

			owner.owner.screenPanel.clearCachedElement();
			owner.owner.screenPanel.pendingRefresh = false;
		} else {
			owner.owner.screenPanel.extractionHandler = elementsTree;
			owner.owner.screenPanel.setExtractionMode(true);
			owner.owner.screenPanel.repaint();

			owner.owner.propertiesDialog = new PropertiesDialog(owner.owner, elementsTree, owner.owner.device, owner.owner.screenPanel);
			final Point location = owner.owner.getLocation();
			// The dialog goes to the left of the window, or to its right when it would start below
			// x=0. For example, a window at x=100 and a dialog 300 wide give -200, so x becomes
			// 100 plus the window width.
			int x = location.x - owner.owner.propertiesDialog.getPreferredSize().width;
			if (x < 0) {
				x = location.x + owner.owner.getWidth();
			}

			owner.owner.propertiesDialog.setLocation(x, location.y);
			elementsTree.addListener("dailog", owner.owner.propertiesDialog);
			elementsTree.addListener("panel", owner.owner.screenPanel);
			owner.owner.propertiesDialog.setVisible(true);
			// The close listener restores normal controls when the dialog is closed.
			owner.owner.propertiesDialog.addWindowListener(new PropertiesDialogCloseListener(this));
		}
	}

}
