/*
 * On Android, sends the controller's "Unlock" device action and returns nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class UnlockCommand extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
       mController.deviceAction("Unlock");
    }
}
