package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * <b>Auxiliary non-op request implementation.</b>
 */
public class NoOpCommand extends BaseCommand {

    /**
     * Makes no controller call and sets no result.
     */
    @Override
    protected void doExecute() {
        // do nothing
    }
}
