/*
 * Reads the integer "ms" parameter, reports it to the controller as a passed step, then makes it
 * the controller's default timeout.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ImplicitWaitCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        int timeout = getInt("ms");
        controller.report("Implicitly Wait " + timeout + " ms", true);
        controller.setDefaultTimeout(timeout);
    }
}
