package com.torlelin.image.agent;

import com.torlelin.device.AbstractDevice;

/**
 * Brings the device's window to the front. It needs getDeviceWindow() to return non-null.
 */
final class BringToFrontRunnable implements Runnable
{
    private AbstractDevice device;
    
    BringToFrontRunnable(final Controller controller, final AbstractDevice device) {
        this.device = device;
    }
    
    @Override
	public final void run() {
        this.device.getDeviceWindow().toFront();
    }
}
