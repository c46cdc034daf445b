package com.torlelin.device.android;

import java.util.concurrent.Future;

class AndroidDeviceControl$2 implements Runnable {
    final Future task;
    final AndroidDeviceControl outer;

    AndroidDeviceControl$2(AndroidDeviceControl this$0, Future future) {
        this.outer = this$0;
        this.task = future;
    }

    /**
     * Cancels with interruption. A task that has already completed is not affected.
     */
    @Override
    public void run() {
        this.task.cancel(true);
    }
}
