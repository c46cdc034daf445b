/*
 * Base for monitor handlers that holds the device id and a volatile stop flag; startMonitoring
 * clears the flag and stopMonitoring sets it, and parseSample returns null unless a subclass
 * overrides it.
 */
package com.torlelin.monitor;

public abstract class DeviceMonitorBase implements DeviceMonitorHandler {

    protected final String deviceId;
    protected volatile boolean stop = false;

    public DeviceMonitorBase(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public DeviceMonitorSample parseSample(Object obj) {
        return null;
    }

    @Override
    public void startMonitoring() {
        stop = false;
    }

    @Override
    public void stopMonitoring() {
        stop = true;
    }

}
