/*
 * Shows a LoadingDialog when run; HierarchyToggleListener queues it with invokeLater so the dialog
 * appears on the event dispatch thread.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.LoadingDialog;

class ProgressDialogThread extends Thread {

	final HierarchyToggleListener hierarcy;
	final LoadingDialog progressDialog;

	ProgressDialogThread(
			HierarchyToggleListener hierarcyToggleListener,
			String string, LoadingDialog progressDialog) {
		super(string);
		hierarcy = hierarcyToggleListener;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		progressDialog.setVisible(true);
	}
}
