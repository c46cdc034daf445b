/*
 * Closes the demo dialog and ends the process when the user closes the window.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseListener extends WindowAdapter {

	private AppIPhoneScreenDialog dialog;
	
	DialogCloseListener(DemoLauncher demoLauncher,
			AppIPhoneScreenDialog f) {
		this.dialog=f;
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		dialog.dispose();
		// Ends the whole JVM with status 0, not only this window.
		System.exit(0);
	}
}
