/*
 * Runnable that brings a device's window to the front and makes it visible. It does nothing when
 * the agent is hidden, unless the studio has asked to show the window.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import imagestudio.ImageStudioApp;

final class FrontWindowTask implements Runnable{

	private Device device;
	
	FrontWindowTask(Device device) {
		this.device = device;
	}

	@Override
	public final void run() {
		if (!AgentFlags.hidden || ImageStudioApp.showWindow) {
			device.getDeviceWindow().toFront();
			device.getDeviceWindow().setVisible(true);
		}
	}

}
