package com.torlelin.device.instrumentation.android;

/**
 * The package of an Android application and its launcher activity (null when not looked up or not
 * found).
 */
public class AndroidAppActivity {

    public final String packageName;

    public final String activityName;

    public AndroidAppActivity(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public String toString() {
        return packageName + "/" + activityName;
    }
}
