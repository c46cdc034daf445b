/*
 * Turns Object Spy mode on and off from a toggle. Turning it on locks the toolbar, connect and
 * keyboard buttons and queues a non-cancelable progress dialog. It then starts a
 * WebViewSearchThread, which builds the element tree and disposes that dialog. Turning it off
 * stops the spy and restores the controls. restoreControls is also called by the search thread on
 * failure or cancellation.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class ObjectSpyActionListener implements ActionListener {
	final AppIPhoneScreenDialog dialog;

	ObjectSpyActionListener(AppIPhoneScreenDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent actionevent) {
		if (dialog.spyToggle.isSelected()) {
			dialog.deviceToolBar.setEnabled(false);
			dialog.connectButton.setEnabled(false);
			dialog.statusBar.addStatus("In Object Spy");
			dialog.keyboardButton.setEnabled(false);
			ProgressDialog progressDialog = new ProgressDialog(dialog, true, true);
			progressDialog.setTitle("Process Screen");
			progressDialog.setIndeterminate(true);
			progressDialog.cancelable = false;
			SwingUtilities.invokeLater(new ProgressDialogThread(this, "Process Screen", progressDialog));
			new WebViewSearchThread(this, progressDialog).start();
		} else {
			dialog.stopObjectSpy();
			restoreControls();
		}
	}

	final void restoreControls() {
		dialog.spyToggle.setSelected(false);
		dialog.deviceToolBar.setEnabled(true);
		if (dialog.device != null) {
			// The connect button stays usable only with a device that is not a legacy version or
			// that has non-instrumented mode enabled.
			dialog.connectButton.setEnabled(!dialog.device.isLegacyVersion() || dialog.device.isNonInstrumentedEnabled());
		} else {
			dialog.connectButton.setEnabled(false);
		}
		dialog.statusBar.removeStatus("In Object Spy");
		dialog.keyboardButton.setEnabled(true);
	}
}
