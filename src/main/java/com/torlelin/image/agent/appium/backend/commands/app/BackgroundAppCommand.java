/*
 * Sends the device to the home screen and, when a positive seconds parameter is given, waits that
 * long and brings the session's app back to the foreground. On Android a session with a browser
 * name relaunches Chrome, otherwise the app identifier built from the capabilities is launched; on
 * iOS the bundle id is relaunched.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.concurrent.TimeUnit;

public class BackgroundAppCommand extends PlatformCommand {
    private void backgroundAndRelaunch(String identifier) {
        int sec = getInt("seconds");
        mController.deviceAction("Home");
        // Zero or negative seconds leaves the app in the background; for example, 3 becomes 3000
        // milliseconds of sleep before the relaunch.
        if (sec > 0) {
            Long millis = TimeUnit.SECONDS.toMillis(sec);
            mController.sleep(millis.intValue());
            mController.launch(identifier, false, false);
        }
    }

    private void backgroundAndOpenBrowser() {
        int sec = getInt("seconds");
        mController.deviceAction("Home");
        if (sec > 0) {
            Long millis = TimeUnit.SECONDS.toMillis(sec);
            mController.sleep(millis.intValue());
            AppHelper.launchChrome(mController);
        }
    }


    @Override
    public void executeOnAndroid() {
        session.getCapabilities(CapabilityReader::getAppOptions).ifPresent(opt -> {
            if (opt.hasBrowserName()) {
                backgroundAndOpenBrowser();
            } else {
                backgroundAndRelaunch(opt.buildAppIdentifier());
            }
        });
    }

    @Override
    public void executeOnIos() {
        session.getCapabilities(CapabilityReader::getIosAppOptions).ifPresent(opt -> {
            backgroundAndRelaunch(opt.bundleId);
        });
    }
}
