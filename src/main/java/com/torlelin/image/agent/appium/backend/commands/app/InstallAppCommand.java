/*
 * Installs the app at the first appPath parameter value, passing false for both install flags.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class InstallAppCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        mController.install(getFirstString("appPath"), false, false);
    }
}
