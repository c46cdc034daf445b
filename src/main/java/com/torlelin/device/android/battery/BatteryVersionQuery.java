/*
 * Answers IBuildQuery for the battery monitor. It reads the device SDK level through DeviceSdk and
 * returns the fixed Android API levels for O (26) and KitKat (19).
 */
package com.torlelin.device.android.battery;

import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.DeviceSdk;
import com.torlelin.uiautomator.test.monitor.IBuildQuery;
import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonDifferent;

@StaUiAutomatorCommonDifferent
public class BatteryVersionQuery implements IBuildQuery {
    public final int getSdkVersion(Object o) {
        // The argument must be an AndroidDevice, or the cast throws ClassCastException.
        AndroidDevice ad = (AndroidDevice) o;
        return DeviceSdk.getSdkVersion(ad);
    }
    public int getVersionCodeOfO() {
        return 26;
    }
    public int getVersionCodeOfKitkat() {
        return 19;
    }
}
