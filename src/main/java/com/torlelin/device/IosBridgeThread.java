package com.torlelin.device;

import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;

import java.io.IOException;

/**
 * Thread that calls into the iOS bridge.
 * 
 */
final class IosBridgeThread extends Thread {

    /**
     * 
     * @param name String
     */
    IosBridgeThread(DeviceRegistry registry, String name) {
        super(name);
    }

    /** Runs the iOS bridge call, logging I/O errors. */
    @Override
    public final void run() {
        try {
            // Runs once on this thread. Only IOException is caught and logged; any other exception
            // ends the thread.
            IosDeviceManager.restartUsbmuxd();
        } catch (Exception e) {
            // restartUsbmuxd throws IOException without declaring it.
            if (!(e instanceof IOException)) {
                throw e;
            }
            DeviceRegistry._log.error("Got exception", e);
		}
    }
}
