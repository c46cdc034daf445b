package com.torlelin.device.ios.profile.devportal.accounts.model;

/**
 * A device as the developer portal account sees it: its number (the UDID) and a display name. A
 * device given by serial alone is named after the serial.
 */
public class AccountState {

    private final String deviceNumber;
    private final String deviceName;

    public AccountState(String deviceNumber) {
        this(deviceNumber, deviceNumber);
    }

    public AccountState(String deviceNumber, String deviceName) {
        this.deviceNumber = deviceNumber;
        this.deviceName = deviceName;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return deviceName + " (" + deviceNumber + ")";
    }
}
