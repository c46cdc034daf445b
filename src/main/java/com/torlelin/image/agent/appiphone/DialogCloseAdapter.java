/*
 * When the screen panel's window closes, disposes the properties dialog stored on the panel, if
 * one was opened.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseAdapter extends WindowAdapter {
	final IPhoneScreenPanel panel;

	DialogCloseAdapter(IPhoneScreenPanel screenPanel) {
		super();
		panel = screenPanel;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		if(panel.dialog != null){
			panel.dialog.dispose();
		}
	}
}
