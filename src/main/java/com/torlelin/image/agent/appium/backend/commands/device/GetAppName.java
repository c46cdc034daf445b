/*
 * On Android, returns the "text" entry of the controller's current application info, converted to
 * a string.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

/**
 * Retrieve current application identifier (Android only)
 */
public class GetAppName extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        setResult(mController.getCurrentApplicationName().get("text").toString());
    }
}
