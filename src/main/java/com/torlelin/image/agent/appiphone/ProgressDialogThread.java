/*
 * Although this is a Thread, it is handed to SwingUtilities.invokeLater, so run shows the progress
 * dialog on the event dispatch thread.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.ProgressDialog;

final class ProgressDialogThread extends Thread {
	private ProgressDialog progressDialog;

	ProgressDialogThread(ObjectSpyActionListener objectspyactionlistener, String name, ProgressDialog dialog) {
		super(name);
		progressDialog = dialog;
	}

	public final void run() {
		progressDialog.setVisible(true);
	}
}
