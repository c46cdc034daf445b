package com.torlelin.device.instrumentation.android;

public class InstrumentationConfig {
    public String packageName = null;
    public String activityName = null;
    public boolean resignEnabled = true;
    public boolean instrumentEnabled = true;
    public boolean debuggable = false;
    public boolean fingerprintEnabled = false;
    public String outputDir = null;
    public String applicationName = null;
    public boolean cameraEnabled = false;
    public boolean zipAligned = false;
}
