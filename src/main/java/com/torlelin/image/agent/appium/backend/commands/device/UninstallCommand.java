/*
 * Uninstalls an app through the controller, using the id given as "bundleId" or "appId".
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class UninstallCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        String appId = getFirstString("bundleId", "appId");
        // When neither name is present, a bad-parameters error naming the command type is raised
        // before any uninstall.
        if (appId == null) {
            throw STAppiumException.newBadParametersException(context.getCommandType(), "bundleId or AppId");
        }
        mController.uninstall(appId);
    }
}
