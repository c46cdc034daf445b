/*
 * Copies the force-touch toggle's selected state into the device's hybrid setting each time the
 * toggle fires an action.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForceTouchListener implements ActionListener {
	final IPhoneScreenPanel panel;

	ForceTouchListener(IPhoneScreenPanel screenPanel) {
		panel = screenPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		synchronized (this) {
			panel.device.setHybridEnabled(panel.jbkbForceTouch.isSelected());
		}
	}
}
