/*
 * Closes one device on a separate named thread and discards any exception from close, so a failing
 * close just ends the thread.
 */
package com.torlelin.device.adb;

import com.torlelin.device.Device;

class DeviceCloseThread extends Thread {
    final Device device;

    DeviceCloseThread(final String name, final Device d) {
        super(name);
        this.device = d;
    }

    @Override
    public void run() {
        try {
            this.device.close();
        } catch (Exception ex) {
            // close failures are ignored
        }
    }
}
