/*
 * Runs the statusbar service call with code 1 over adb on Android and reads no result.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class StatusBarCommand extends PlatformCommand {
    
    @Override
    protected void executeOnAndroid() {
        mController.run("adb shell service call statusbar 1");
    }
}
