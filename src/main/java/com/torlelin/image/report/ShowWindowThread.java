/*
 * Makes the given progress dialog visible on this thread once started.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

final class ShowWindowThread extends Thread {

	private ProgressDialog owner;

	ShowWindowThread(ManualReportManager manager, ProgressDialog bar) {
		this.owner = bar;
	}
	
	public final void run() {
		owner.setVisible(true);
	}
}
