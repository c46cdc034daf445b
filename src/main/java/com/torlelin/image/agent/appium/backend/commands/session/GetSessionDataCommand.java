/*
 * Returns the capabilities held by the current session as the command result.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetSessionDataCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        setResult(session.getCapabilities());
    }
}
