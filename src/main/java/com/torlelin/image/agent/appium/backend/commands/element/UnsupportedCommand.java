/*
 * Always fails: executing it throws the not-implemented-on-platform error built from the current
 * context, so no controller call is made.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class UnsupportedCommand extends BaseCommand {

    @Override
    protected void doExecute() {
        throw STAppiumException.newNotImplementedOnPlaformException(context);
    }

}
