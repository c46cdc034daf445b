/*
 * Closing the demo window disposes it, then ends the whole JVM with status 0.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener extends WindowAdapter {
	private AndroidScreenDialog dialog;
	
	ExitOnCloseListener(DemoLauncher demoLauncher, AndroidScreenDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void windowClosing(WindowEvent event) {
		dialog.dispose();
		System.exit(0);
	}
}
