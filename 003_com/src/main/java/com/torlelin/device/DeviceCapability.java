/*
 * Names two capabilities a device can have: location and alert handling.
 */
package com.torlelin.device;

public enum DeviceCapability {
    LOCATION,
    ALERT_HANDLING
}
