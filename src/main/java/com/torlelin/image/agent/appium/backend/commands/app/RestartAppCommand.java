/*
 * Restarts the session's app: it is closed and its data cleared, with an uninstall and reinstall
 * from the app path when full reset is set, then launched again. An Android browser session
 * instead clears, closes and relaunches Chrome.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.Optional;

public class RestartAppCommand extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        session.getCapabilities(CapabilityReader::getAppOptions).ifPresent(opt -> {
            if (opt.hasBrowserName()) {
                AppHelper.resetChrome(mController);
            } else {
                resetApp(opt.packageName, opt.fullReset, opt.appPath);
                mController.launch(opt.buildAppIdentifier(), false, true);
            }
        });
    }

    @Override
    protected void executeOnIos() {
        session.getCapabilities(CapabilityReader::getIosAppOptions).ifPresent(ios -> {
            resetApp(ios.bundleId, ios.fullReset, ios.appPath);
            mController.launch(ios.bundleId, false, true);
        });
    }

    private void resetApp(String appId, boolean fullReset, Optional<String> appPath) {
        mController.applicationClose(appId);
        mController.applicationClearData(appId);
        // A full reset needs an app path; without one, only the close and data clear are done. The
        // reinstall passes false for both install flags.
        if (fullReset && appPath.isPresent()) {
            mController.uninstall(appId);
            mController.install(appPath.get(), false, false);
        }
    }

}
