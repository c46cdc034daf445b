package com.torlelin.device;

import java.io.IOException;

import com.torlelin.device.android.ScreenRunMode;

/**
 * Represents an object capable to set a device's screen rate
 */
public interface ScreenRateController {
    /**
     * Throws IOException when the rate cannot be applied; DeviceScreenController then leaves its
     * sleeping flag unchanged.
     */
    void setScreenRate(ScreenRunMode listener) throws IOException;
}
