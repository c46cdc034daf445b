/*
 * When the device window is disposed, this closes its device connection and disposes any open
 * properties dialog, skipping whichever is null.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
	
	final DeviceWindow deviceWindow;

	WindowCloseListener(DeviceWindow i) {
		this.deviceWindow = i;
	}
	@Override
	public void windowClosed(WindowEvent e) {
		if (this.deviceWindow.device != null){
			this.deviceWindow.device.close();
		}	
		if (this.deviceWindow.dialog != null){
		this.deviceWindow.dialog.dispose();
		}
	}
}
