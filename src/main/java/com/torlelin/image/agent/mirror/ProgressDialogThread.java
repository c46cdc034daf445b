/*
 * Shows the progress dialog from run; SpyToggleListener passes it to invokeLater, so it runs on
 * the event dispatch thread.
 */
package com.torlelin.image.agent.mirror;

import imagestudio.ProgressDialog;

final class ProgressDialogThread extends Thread {
	private ProgressDialog dialog;

	ProgressDialogThread(SpyToggleListener owner, String name, ProgressDialog dialog) {
		super(name);
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.setVisible(true);
	}
}
