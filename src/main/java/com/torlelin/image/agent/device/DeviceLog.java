/*
 * Pairs one log line string with a device identifier, both fixed once constructed.
 */
package com.torlelin.image.agent.device;

public class DeviceLog extends DeviceBase {
    private final String logLine;

    public DeviceLog(String deviceId, String logLine) {
        super(deviceId);
        this.logLine = logLine;
    }

    public String getLogLine() {
        return logLine;
    }
}
