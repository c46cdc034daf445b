/*
 * Fails every invocation with a not-implemented STAppiumException built from the command context,
 * so nothing else ever executes.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class NotImplementedCommand extends BaseCommand {

    @Override
    protected void doExecute() {
        throw STAppiumException.newNotImplementedException(context);
    }
}
