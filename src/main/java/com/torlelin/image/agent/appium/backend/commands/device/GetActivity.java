/*
 * On Android, returns the "Current Activity" entry of the current application info as a string, or
 * an empty string when the entry is absent.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

/**
 * Retrieve current activity name
 */
public class GetActivity extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        Object activity = mController.getCurrentApplicationName().get("Current Activity");
        setResult(activity == null ? "" : activity.toString());
    }
}
