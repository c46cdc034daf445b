/*
 * Action handler that captures the element selected on a screen panel by wrapping the panel in a
 * capture context and handing it to an element capture.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.CaptureContext;
import com.torlelin.image.ElementCapture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Captures the selected element
 * 
 */
final class CaptureElementListener implements ActionListener {


	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	CaptureElementListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// A fresh context is built on every click.
		CaptureContext captureContext = new CaptureContext(panel);
		new ElementCapture(captureContext).captureElement();
	}
}
