/*
 * Runs reconnectNative on its own thread, bracketed in the device's connection state by start and
 * end steps both named " 3.8 Instrumentation connection".
 */
package com.torlelin.device;

class InstrumentationConnectThread extends Thread {
    final AndroidDevice2 device;

    InstrumentationConnectThread(final AndroidDevice2 device2) {
        this.device = device2;
    }
    
    @Override
    public void run() {
        this.device.getConnectionState().startStep(" 3.8 Instrumentation connection");
        this.device.reconnectNative();
        // The "Success" end step is recorded only if reconnectNative returns normally; an
        // exception skips it.
        this.device.getConnectionState().endStep(" 3.8 Instrumentation connection", "Success");
    }
}
