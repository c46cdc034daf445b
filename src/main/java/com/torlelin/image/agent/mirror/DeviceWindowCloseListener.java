/*
 * Releases what a device window holds once the window has been disposed: it closes the session and
 * disposes the properties dialog, skipping either one when null.
 */
package com.torlelin.image.agent.mirror;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DeviceWindowCloseListener extends WindowAdapter {
	private DeviceWindow window;

	DeviceWindowCloseListener(DeviceWindow window) {
		this.window = window;
	}

    @Override
	public final void windowClosed(WindowEvent event) {
		if (window.session != null) {
			window.session.close();
		}
		if (window.propertiesDialog != null) {
			window.propertiesDialog.dispose();
		}
	}
}
