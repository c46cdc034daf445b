package com.torlelin.major.tom.interfaces;

/**
 * Clears and reads the log of the current device.
 */
public interface DeviceLogService {
    void clearLog();
    String getLog();
}
