/*
 * On a close request, disposes the demo dialog and then ends the whole JVM with exit status 0.
 */
package com.torlelin.image.agent.wp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DemoWindowCloseListener extends WindowAdapter {
	
	private WPScreenDialog dialog;

	DemoWindowCloseListener(DemoDialogLauncher dialogLauncher, WPScreenDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	@Override
	public final void windowClosing(WindowEvent e) {
		this.dialog.dispose();
		System.exit(0);
	}
}
