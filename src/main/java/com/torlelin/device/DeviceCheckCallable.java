/*
 * Wraps AndroidDevice2.skipChromeFirstRun in a Callable so it can be submitted to an executor; the
 * boolean result is boxed.
 */
package com.torlelin.device;

import java.util.concurrent.Callable;

class DeviceCheckCallable implements Callable<Boolean> {
    final AndroidDevice2 device;

    DeviceCheckCallable(final AndroidDevice2 device) {
        this.device = device;
    }
    
    @Override
    public Boolean call() {
        return this.device.skipChromeFirstRun();
    }
}
