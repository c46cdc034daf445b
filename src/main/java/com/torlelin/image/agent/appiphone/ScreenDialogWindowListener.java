/*
 * When the screen dialog closes, closes its device view and clears that field, then disposes the
 * properties dialog if one was opened.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ScreenDialogWindowListener extends WindowAdapter {
	private AppIPhoneScreenDialog dialog;

	ScreenDialogWindowListener(AppIPhoneScreenDialog dialog) {
		this.dialog = dialog;
	}

	public final void windowClosed(WindowEvent windowevent) {
		if (dialog.deviceView != null) {
			dialog.deviceView.close();
		}
		dialog.deviceView = null;
		if (dialog.propertiesDialog != null) {
			dialog.propertiesDialog.dispose();
		}
	}
}
