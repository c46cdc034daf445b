/*
 * Makes the given progress dialog visible when run as a task.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

final class ShowDialogTask implements Runnable {

	private ProgressDialog owner;

	ShowDialogTask(ManualReportManager manager, ProgressDialog bar) {
		this.owner = bar;
	}
	
	public final void run() {
		owner.setVisible(true);
	}
}
