/*
 * Fails every call with a NOT_IMPLEMENTED error whose message names the driver command from this
 * command's definition.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class NotImplementedCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        throw STAppiumException.newNotImplementedException(definition);
    }
}
