/*
 * Fails every execution with a not-implemented error, for commands this code does not handle.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class Unsupported extends BaseCommand {
    @Override
    protected void doExecute() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
