package com.torlelin.device;

import java.io.IOException;

/**
 * Represents an object capable to set a device's screen rate
 */
public interface ScreenRateController {
    /**
     * Throws IOException when the rate cannot be applied; DeviceScreenController then leaves its
     * sleeping flag unchanged.
     */
    void setScreenRate(DeviceListener listener) throws IOException;
}
