/*
 * Closes the session's app. On Android a browser session clears and closes Chrome instead,
 * otherwise the capability package name is closed; on iOS the bundle id is closed. Nothing happens
 * when no app options are present.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class CloseAppCommand extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        session.getCapabilities(CapabilityReader::getAppOptions).ifPresent(opt -> {
            if (opt.hasBrowserName()) {
                AppHelper.clearChrome(mController);
                return;
            }
            mController.applicationClose(opt.packageName);
        });
    }

    @Override
    protected void executeOnIos() {
        session.getCapabilities(CapabilityReader::getIosAppOptions).ifPresent(opt ->
                mController.applicationClose(opt.bundleId));
    }

}
