/*
 * Sends the "value" parameter to the controller as typed text, without naming a target element.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SendTextCommand extends BaseCommand {

    @Override
    protected void doExecute() {
        mController.sendText(getString("value"));
    }
}
