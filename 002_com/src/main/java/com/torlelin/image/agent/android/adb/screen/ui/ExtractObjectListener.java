package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.CaptureContext;
import com.torlelin.image.ElementCapture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handler for "Extract Object" item in context menu. Delegates further
 * processing to ElementCapture helper object.
 */
final class ExtractObjectListener implements ActionListener {

	private TreePopupListener popup;

	ExtractObjectListener(TreePopupListener popupListener) {
		this.popup = popupListener;
	}

	/**
	 * A new CaptureContext is built on every click, so it takes the dialog's imageContext as it is
	 * at that moment.
	 */
	public final void actionPerformed(ActionEvent e) {
		new ElementCapture(new CaptureContext(this.popup.dialog.imageContext))
				.captureElement();
	}
}
