package com.torlelin.monitor;

import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceScreen;

class AndroidDeviceListener implements ConnectionListener {

    final AndroidDeviceMonitor monitor;

    AndroidDeviceListener(AndroidDeviceMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Screen data is ignored. The listener only holds the monitor.
     */
    @Override
    public void handleNewScreenData(DeviceScreen screen) {

    }
}
