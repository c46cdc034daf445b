/*
 * Runnable that makes the progress dialog given at construction visible when it runs, on whichever
 * thread runs it.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;

final class ShowDialogTask implements Runnable {
	private ProgressDialog progressDialog;

	ShowDialogTask(ApiCallActionListener apiCallActionListener, ProgressDialog dlg) {
		this.progressDialog = dlg;
	}

	@Override
	public final void run() {
		this.progressDialog.setVisible(true);
	}
}
