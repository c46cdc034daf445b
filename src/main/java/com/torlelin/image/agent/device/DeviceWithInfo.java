/*
 * Wraps a DeviceInfoImpl and takes its serial number as the device identifier, so a null info
 * throws during construction.
 */
package com.torlelin.image.agent.device;

import com.torlelin.device.DeviceInfoImpl;

public class DeviceWithInfo extends DeviceBase {
    private DeviceInfoImpl deviceInfo;

    public DeviceWithInfo(DeviceInfoImpl deviceInfo) {
        super(deviceInfo.getSerialNumber());
        this.deviceInfo = deviceInfo;

    }

    public DeviceInfoImpl getDeviceInfo() {
        return deviceInfo;
    }
}
