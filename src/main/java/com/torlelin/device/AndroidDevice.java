package com.torlelin.device;

import com.torlelin.device.control.ControlChannel;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationManager;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenInjector;

import java.util.Map;

/**
 * Android-specific additions to Device: shell execution, root and instrumentation state, screen
 * injection and orientation.
 */
public interface AndroidDevice extends Device {

    public abstract String executeCommand(String... commandArgs);

    public abstract double getVersion();

    public abstract OrientationManager getOrientationManager();

    /**
     * The current screen orientation of the device: 0 to 3, in quarter turns.
     */
    public abstract int getOrientation();

    public abstract boolean isRooted();

    public abstract int getSdkVersion();

    public abstract ScreenInjector getInjector();

    public abstract Map<String, String> getSystemProperties();

    public abstract boolean isInstrumented();

    public abstract void setRecordVideoAndLogs(boolean recordVideoAndLogs);

    public abstract boolean isRecordingVideoAndLogs();

    /**
     * Launch variant taking monkey, sleep-mode and wake-up flags plus a timeout, beyond the two
     * Device overloads.
     */
    public abstract LaunchResult launch(String commandKey, boolean aMonkey,
            boolean aStartOnSleepMode, boolean aWakeup, long timeout);

    public abstract String getCpuArchitecture();

    public abstract ControlChannel getControlChannel();

    public abstract boolean isNativeConnected();

    public abstract boolean isUiAutomatorActive();

    public abstract boolean isAccessibilityEnabled();

    public abstract void setLocationSource(LocationSource locationSender,
            boolean fromTouch);

    /**
     * Whether the device's orientation setting is auto_rotate, so that the captured image follows
     * the device's orientation.
     */
    default boolean isAutoRotate() {
        return Orientation.getOrientation(DeviceSetting.ORIENTATION.readProperty(getDeviceInfo())).isAutoRotate();
    }

    /**
     * Whether the screenshooter setting names minicap.
     */
    default boolean isMinicapScreenshooter() {
        return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("minicap");
    }

    /**
     * Whether the device is driven through plain adb (the screenshooter setting names adb): input
     * is then sent with adb's "input" shell command instead of monkey.
     */
    default boolean isAdbInputEnabled() {
        return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("adb");
    }

}
