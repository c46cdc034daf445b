/*
 * Declares access to a device's screen size and registration of a device listener.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.DeviceListener;

interface DeviceInfo {
    String getScreenSize();

    void registerListener(DeviceListener listener);
}
