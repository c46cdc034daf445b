/*
 * Holds a device identifier that is fixed at construction and shared by subclasses.
 */
package com.torlelin.image.agent.device;

public class DeviceBase {
    private final String deviceId;

    public DeviceBase(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
