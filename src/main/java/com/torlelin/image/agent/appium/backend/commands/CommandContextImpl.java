/*
 * Mutable holder behind CommandContext. The factory and BaseCommand fill it through the setters,
 * and readers such as the reporter use the interface getters. The platform checks are derived from
 * the stored DeviceType.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.backend.capabilities.AppiumVersion;

public class CommandContextImpl implements CommandContext {
    /**
     * -1 means not yet recorded. BaseCommand sets the start time before doExecute and the end time
     * only after it returns normally.
     */
    private long startTimestamp = -1;
    private long endTimestamp = -1;
    private CommandName commandType;
    private DeviceType deviceType;
    private CommandParams params;
    private AppiumVersion settings;

    public void setCommandType(CommandName commandType) {
        this.commandType = commandType;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setParams(CommandParams params) {
        this.params = params;
    }

    public void setSettings(AppiumVersion settings) {
        this.settings = settings;
    }

    @Override
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public CommandName getCommandType() {
        return commandType;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean isAndroid() {
        // Only ANDROID counts here. A null device type makes both this check and isIOS false.
        return deviceType == DeviceType.ANDROID;
    }

    @Override
    public boolean isIOS() {
        // Both IOS_APP and IOS count as iOS, so PlatformCommand routes either one to executeOnIos.
        return deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS;
    }

    @Override
    public CommandParams getParams() {
        return params;
    }

    @Override
    public AppiumVersion getSettings() {
        return settings;
    }
}
