/*
 * Mouse listener that sends the {CloseKeyboard} text command to the dialog's device on a click,
 * but only while the keyboard button is enabled.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class KeyboardCloseListener extends MouseAdapter {
	private AppIPhoneScreenDialog dialog;

	KeyboardCloseListener(AppIPhoneScreenDialog dialog) {
		this.dialog = dialog;
	}

	public final void mouseClicked(MouseEvent mouseevent) {
		if (dialog.keyboardButton.isEnabled()) {
			dialog.device.sendText("{CloseKeyboard}", null, -1, false, -1, -1);
		}
	}
}
