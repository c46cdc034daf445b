/*
 * Sends the ENTER key as text through the controller, with no element targeted.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class PressEnterKey extends BaseCommand {

    @Override
    protected void doExecute() {
        mController.sendText("{ENTER}");
    }
}
