/*
 * Ends a session per platform. On Android, when the app capabilities request fullReset and going
 * home is allowed, the app's data is cleared and the app is uninstalled first. Both platforms then
 * run cleanupSession. It generates a report when report options exist, presses Home unless
 * dontGoHomeOnQuit is set, and resets network conditions if the session set any. Its finally block
 * releases the controller client and the factory even when an earlier step throws.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.AndroidAppCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.capabilities.ReportOptions;
import com.torlelin.image.agent.appium.backend.commands.PlatformSpecificCommand;

import java.util.Optional;

public class QuitSessionCommand extends PlatformSpecificCommand {
    @Override
    protected void executeAndroid() {
        Optional<AndroidAppCapabilities> appCaps = session.getCapability(CapabilityReader::getAppCapabilities);
        boolean dontGoHome = session.getCapability(CapabilityReader.dontGoHomeOnQuit);
        // Setting dontGoHomeOnQuit also skips the full-reset cleanup, so the app stays installed
        // with its data.
        if (!dontGoHome && appCaps.isPresent() && appCaps.get().fullReset) {
            controller.applicationClearData(appCaps.get().packageName);
            controller.uninstall(appCaps.get().packageName);
        }
        cleanupSession(dontGoHome);
    }

    @Override
    protected void executeIos() {
        cleanupSession(session.getCapability(CapabilityReader.dontGoHomeOnQuit));
    }

    private void cleanupSession(boolean dontGoHome) {
        boolean doGoHome = !dontGoHome;
        try {
            Optional<ReportOptions> reportOptions = session.getCapability(CapabilityReader::getReportOptions);
            if (reportOptions.isPresent()) {
                controller.generateReport(false);
            }
            if (doGoHome) {
                controller.deviceAction("Home");
            }
            if (session.hasNetworkConditions()) {
                controller.setNetworkConditions("", 0);
            }
        } finally {
            // Both releases sit in finally, so a failing report, Home press or network call cannot
            // prevent them.
            controller.releaseClient();
            factory.release();
        }
    }
}
