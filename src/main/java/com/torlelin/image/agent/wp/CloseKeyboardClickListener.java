/*
 * Sends a close-keyboard flick to the device when the panel is clicked, but only while the
 * dialog's keyboard button is enabled; otherwise clicks do nothing.
 */
package com.torlelin.image.agent.wp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CloseKeyboardClickListener extends MouseAdapter {
	
	private WPScreenDialog dialog;

	CloseKeyboardClickListener(WPScreenDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void mouseClicked(MouseEvent event) {
		if (this.dialog.keyboardButton.isEnabled()) {
			this.dialog.device.flickElement("{CloseKeyboard}", null, -1, false, -1, -1);
		}
	}
}
