/*
 * Sets the result to whether the first bundleId parameter matches an installed application entry.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class IsAppInstalledCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        setResult(AppHelper.isAppInstalled(mController, getFirstString("bundleId")));
    }
}
