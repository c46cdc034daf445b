/*
 * Handles clicks on the Object Spy toggle: selecting it shows a progress dialog and starts
 * HierarchyDumpThread, and deselecting it closes the hierarchy view.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.LoadingDialog;
import imagestudio.actions.DeviceCategory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements ActionListener {

	final DeviceWindow deviceWindow;

	HierarchyToggleListener(DeviceWindow window) {
		this.deviceWindow = window;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DeviceCategory.externalActionPerformed("Object Spy",this);

		if (this.deviceWindow.jbKbHierarcy.isSelected()) {
			// selected
			final LoadingDialog progressDialog = new LoadingDialog(
					this.deviceWindow, true, true);
			progressDialog.setTitle("Process Screen");
			progressDialog.setIndeterminate(true);
			progressDialog.setHideSceneFrames(false);
			Thread thread = new ProgressDialogThread(this,
					"Process Screen", progressDialog);
			// ProgressDialogThread serves only as a Runnable here: invokeLater runs it on the
			// event dispatch thread after this handler returns, while the dump runs on its own
			// thread.
			SwingUtilities.invokeLater(thread);
			
			HierarchyDumpThread runnable = new HierarchyDumpThread(this, progressDialog);
			runnable.start();
		} else {
			this.deviceWindow.closeHierarchyView();
		}
	}
}
