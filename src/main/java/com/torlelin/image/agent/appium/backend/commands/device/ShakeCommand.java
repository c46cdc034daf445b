/*
 * Shakes the device through the controller; only the iOS path is overridden.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class ShakeCommand extends PlatformCommand {
    @Override
    protected void executeOnIos() {
        mController.shake();
    }
}
