/*
 * Makes the given loading dialog visible when run.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.LoadingDialog;

class ShowDialogTask implements Runnable {
	final ApiCallListener owner;
	final LoadingDialog dialog;

	ShowDialogTask(ApiCallListener apicalllistener, LoadingDialog loadingdialog) {
		owner = apicalllistener;
		dialog = loadingdialog;
	}

	@Override
	public void run() {
		dialog.setVisible(true);
	}
}
