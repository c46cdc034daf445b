/*
 * Action listener that asks the dialog's device to close the application under test, passing null
 * as the argument.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AppCloseListener implements ActionListener {
	private AppIPhoneScreenDialog dialog;

	AppCloseListener(AppIPhoneScreenDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent actionevent) {
		dialog.device.applicationClose(null);
	}
}
