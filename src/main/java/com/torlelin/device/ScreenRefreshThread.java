package com.torlelin.device;

/**
 * Runs a routine of the given device on its own thread.
 */
final class ScreenRefreshThread extends Thread {

    // The device whose routine is run
    private AndroidDeviceController device;

    /**
     * The routine runs once, when the thread is started.
     */
    ScreenRefreshThread(AndroidDeviceController device) {
        super();
        this.device = device;
    }

    @Override
    public void run() {
        AndroidDeviceController.access$1000(device);
    }

}
