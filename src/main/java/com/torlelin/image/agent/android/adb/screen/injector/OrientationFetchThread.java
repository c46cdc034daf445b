/*
 * Fetches the display orientation from a device controller on its own thread, and exposes the
 * result and a ready flag through volatile fields that a polling caller reads.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AndroidDeviceController;

class OrientationFetchThread extends Thread {
    AndroidDeviceController device;
    private volatile boolean ready = false;
    private volatile int orientation = 0;
    final OrientationTracker owner;

    OrientationFetchThread(OrientationTracker owner, AndroidDeviceController forDevice) {
        this.owner = owner;
        device = forDevice;
    }

    @Override
    public void run() {

        orientation = device.getDisplayOrientation();
        // Written after orientation, so a caller that sees ready as true also sees the fetched
        // value.
        ready = true;
    }

    boolean isReady() {
        return ready;
    }

    int getOrientation() {
        return orientation;
    }
}
