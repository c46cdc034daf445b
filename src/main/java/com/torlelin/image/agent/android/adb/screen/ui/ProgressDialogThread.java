/*
 * Shows the progress dialog when run. ObjectSpyToggleListener passes it to invokeLater, so run
 * executes on the event dispatch thread; the name only labels the Thread object.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;

final class ProgressDialogThread extends Thread {
	private ProgressDialog progressDialog;
	
	ProgressDialogThread(ObjectSpyToggleListener objectSpyToggleListener, String name, ProgressDialog progressDialog) {
		super(name);
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		progressDialog.setVisible(true);
	}
}
