/*
 * Holds the outcome of a device search: agent port, success flag, error text, serial number and
 * display name.
 */
package com.torlelin.image.agent;

import java.util.HashMap;
import java.util.Map;

public final class DeviceResult2
{
    /**
     * -1 when no agent was assigned.
     */
    int port;
    boolean success;
    String errorMessage;
    String serialNumber;
    String deviceName;

    public DeviceResult2() {
        this.serialNumber = null;
    }

    @Override
    public final String toString() {
        // Null until a device is found.
        return this.serialNumber;
    }

    /**
     * Port and status are always present, null fields are left out, and the error text appears
     * under both error and errorMessage.
     */
    public final Map<String, ?> toMap() {
        final HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("port", this.port);
        res.put("status", this.success);
        if (this.errorMessage != null) {
            res.put("error", this.errorMessage);
            res.put("errorMessage", this.errorMessage);
        }
        if (this.deviceName != null) {
            res.put("name", this.deviceName);
        }
        if (this.serialNumber != null) {
            res.put("sn", this.serialNumber);
        }
        return res;
    }
}
