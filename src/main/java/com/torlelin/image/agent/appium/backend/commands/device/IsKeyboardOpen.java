/*
 * On Android, returns the controller's "found" entry for the keyboard check as is, with no
 * conversion.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class IsKeyboardOpen extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        Object found = mController.isKeyboardOpen().get("found");
        setResult(found);
    }
}
