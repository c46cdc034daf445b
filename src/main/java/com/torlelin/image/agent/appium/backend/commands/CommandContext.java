/*
 * Read-only view of a command run: its name, parameters, device type, platform checks, start and
 * end times in milliseconds, and session settings.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.backend.capabilities.AppiumVersion;

public interface CommandContext {

    CommandName getCommandType();

    CommandParams getParams();

    DeviceType getDeviceType();

    long getStartTimestamp();

    long getEndTimestamp();

    boolean isAndroid();

    boolean isIOS();
    
    AppiumVersion getSettings();
}
