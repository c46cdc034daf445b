package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Sends a wake command to the device on a mouse click.
 */
final class WakeOnClickListener extends MouseAdapter {
	
	private AndroidScreenDialog dialog;
	
	WakeOnClickListener(AndroidScreenDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void mouseClicked(MouseEvent arg0) {
		// Every click sends the {wake} command again, with no debounce or state check.
		dialog.device.sendText("{wake}", null, -1, false, -1, -1);
	}

}
