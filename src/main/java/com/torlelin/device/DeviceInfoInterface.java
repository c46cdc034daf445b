package com.torlelin.device;

/**
 * What settings look-ups need to know of a device: its serial number (toString gives the name
 * that per-device settings are keyed by).
 */
public interface DeviceInfoInterface {

    String getSerialNumber();
}
