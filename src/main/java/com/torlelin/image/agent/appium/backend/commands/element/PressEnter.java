/*
 * Sends the "{ENTER}" key text through the controller without looking up any element.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class PressEnter extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.sendText("{ENTER}");
    }
}
