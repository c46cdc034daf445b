/*
 * Carries the outcome of one agent operation and flattens it into a string-keyed map with toMap.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;

import java.util.HashMap;
import java.util.Map;

public class ExecutionResult {
    private String clientID;
    private boolean success;
    private String errorMessage;
    private String serialNumber = null;
    private String deviceName;
    private boolean keepAlive = false;
    private AgentDeviceRecord detail = null;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Returns the serial number alone, which is null until setSerialNumber is called.
        return serialNumber;
    }


    /**
     * Produces only the status, error, errorMessage, name and sn keys, and status is always
     * present. For example, a failure with message "busy" and no name or serial gives
     * {status=false, error=busy, errorMessage=busy}.
     */
    public Map<String, ?> toMap() {
        Map<String, Object> out = new HashMap<>();
        out.put("status", success);
        if (errorMessage != null) {
            // The message appears under both keys with the same value.
            out.put("error", errorMessage);
            out.put("errorMessage", errorMessage);
        }
        if (deviceName != null) {
            out.put("name", deviceName);
        }
        if (serialNumber != null) {
            out.put("sn", serialNumber);
        }
        return out;
    }



    public void setSerialNumber(String sn) {
        this.serialNumber = sn;
    }



    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }


    public void setDetail(AgentDeviceRecord detail) {
        this.detail = detail;
    }
}
