/*
 * Sets a device's screen rate, possibly failing with IOException.
 */
package com.torlelin.device;

import java.io.IOException;

public interface ScreenRateController {
    public void setScreenRate(ScreenRate rate) throws IOException;
}
