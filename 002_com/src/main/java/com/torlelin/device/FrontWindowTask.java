package com.torlelin.device;

import imagestudio.ImageStudioApp;

final class FrontWindowTask implements Runnable{

	private Device device;
	
	FrontWindowTask(Device device) {
		this.device = device;
	}

	@Override
	public final void run() {
		// Raises the window unless hidden mode is on without showWindow.
		if (!ImageStudioApp.hiddenMode || ImageStudioApp.showWindow) {
			device.getDeviceWindow().toFront();
			device.getDeviceWindow().setVisible(true);
		}
	}

}
