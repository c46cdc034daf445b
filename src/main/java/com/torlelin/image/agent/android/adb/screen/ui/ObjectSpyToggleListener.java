package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * This listener is triggered upon toggling the "Object Spy" button.
 * Upon selecting the button, the device screen is captured and processed in the background.
 * Upon deselecting it, object spy is left and the other controls are enabled again.
 */
final class ObjectSpyToggleListener implements ActionListener {

	final AndroidScreenDialog dialog;
	
	ObjectSpyToggleListener(AndroidScreenDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// The selection is read after the toggle, so true means object spy was just entered.
		if (dialog.spyToggle.isSelected()) {
			
			//Disable all other functionality
			dialog.toolBar.setEnabled(false);
			dialog.deviceBar.setEnabled(false);
			dialog.footerPanel.setEnabled(false);
			dialog.statusBar.addStatus("In Object Spy");
			dialog.menuButton.setEnabled(false);
			dialog.extraButton.setEnabled(false);
			
			//Initialize the progress dialog that appears while the screen is processed.
			ProgressDialog progressDialog = new ProgressDialog(dialog, true, true);
			// Cancel is switched off, so the dialog closes only when ScreenshotTask disposes it.
			progressDialog.setTitle("Process Screen");
			progressDialog.cancelEnabled = false;
			progressDialog.setIndeterminate(true);
			// Passed to invokeLater, so the dialog is shown on the event thread after this handler
			// returns. The capture below is queued before that.
			SwingUtilities.invokeLater(new ProgressDialogThread(this, "Process Screen", progressDialog));
			
			//Capture the screen and turn it into an element tree, off the current thread.
			dialog.executor.execute(new ScreenshotTask(this, progressDialog));
		} else {
			// Leaves spy first, then re-enables the controls that were disabled on entry.
			dialog.stopObjectSpy();
			resetControls();
		}
	}
	
	/**
	 * Deselect the "Object Spy" button, and enable all other actions instead.
	 */
	void resetControls() {
		// Also called by ScreenshotTask on failure or cancel, and when the properties dialog
		// closes. setSelected does not fire this action listener again.
		dialog.spyToggle.setSelected(false);
		dialog.toolBar.setEnabled(true);
		dialog.deviceBar.setEnabled(true);
		dialog.footerPanel.setEnabled(true);
		dialog.statusBar.removeStatus("In Object Spy");
		dialog.menuButton.setEnabled(true);
		dialog.extraButton.setEnabled(true);
	}
}
