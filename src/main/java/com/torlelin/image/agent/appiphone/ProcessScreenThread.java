/*
 * Shows the loading dialog when run. It is passed to SwingUtilities.invokeLater, so run executes
 * on the event thread and no new thread starts.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.LoadingDialog;

class ProcessScreenThread extends Thread {
	final HierarchyToggleListener hierarchyListener;
	final LoadingDialog dialog;

	ProcessScreenThread(HierarchyToggleListener hierarchyListener1, String name, LoadingDialog dialog1) {
		super(name);
		hierarchyListener = hierarchyListener1;
		dialog = dialog1;
	}

	@Override
	public void run() {
		dialog.setVisible(true);
	}
}
