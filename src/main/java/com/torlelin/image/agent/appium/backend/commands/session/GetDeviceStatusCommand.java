package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * The session's device status: the capabilities it holds, returned as the result.
 */
public class GetDeviceStatusCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        setResult(session.getCapabilities());
    }
}
