/*
 * Asks the controller to dismiss the on-screen keyboard; no result is set.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Close the on-screen keyboard
 */
public class CloseKeyboard extends BaseCommand {
    @Override
    protected void doExecute() {
       mController.closeKeyboard();
    }
}
