/*
 * Creates a session for Android or iOS from the request's desiredCapabilities. It checks
 * platformName against the command's platform, fills in defaults, builds and configures a Session,
 * and registers it with the factory. It then applies options on the controller and returns the
 * final capabilities. iOS first chooses an automation name from the device's major OS version, and
 * validates the alert capabilities after registration. applySessionOptions ends by launching the
 * app, and a failed launch aborts creation. STAppiumExceptions pass through unchanged; any other
 * exception becomes SESSION_NOT_CREATED with its message.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.config.AgentFlags;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.DeviceQuery;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.capabilities.ReportOptions;
import com.torlelin.image.agent.appium.backend.commands.CommandDefinition;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.PlatformSpecificCommand;
import com.torlelin.image.agent.appium.backend.commands.common.Orientation;
import com.torlelin.image.agent.appium.backend.commands.network.NetworkConditions;
import com.torlelin.image.agent.appium.backend.driver.ContextType;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.Session;

import java.util.Map;
import java.util.Optional;

public class StartSessionCommand extends PlatformSpecificCommand {
    /**
     * A missing platformName counts as empty and fails. "android " against "Android" passes after
     * trimming and a case-insensitive compare. The error quotes the device query built from the
     * capabilities.
     */
    private void validatePlatform(Map<String, Object> originalCaps, String expectedOS) {
        // The requested platformName must match the platform this command runs for.
        String requestedPlatform = originalCaps.getOrDefault("platformName", "").toString().trim();
        if (!requestedPlatform.equalsIgnoreCase(expectedOS.trim())) {
            String query = new DeviceQuery(originalCaps).getQuery();
            throw STAppiumException.newBadParametersException(String.format(
                    "requested %s platform but specified a query " +
                            "for an %s device (query=%s)", requestedPlatform, expectedOS, query));
        }
    }

    @Override
    protected void executeAndroid() {
        try {
            Map<String, Object> originalCaps = getMap("desiredCapabilities");
            validatePlatform(originalCaps, "Android");
            // Validation uses the raw capabilities; the defaulted map is what the session, the
            // options and the returned result use.
            Map<String, Object> caps = CapabilityDefaults.withDefaults(originalCaps);
            Session newSession = new Session(caps);
            // Android derives the context type from the capabilities alone, while iOS also passes
            // whether UIAutomation is in use.
            newSession.configure(CapabilityReader.getDriverType(caps));
            factory.registerSession(newSession);
            // Applies controller options and launches the app; a launch failure throws
            // SESSION_NOT_CREATED, which the first catch rethrows unchanged.
            applySessionOptions(caps);
            controller.deviceAction("wake");
            // The Chrome driver session id is added to the returned capabilities only when the
            // flag is on and the factory holds a non-null id.
            if (AgentFlags.chromeDriverEnabled) {
                if (factory.getChromeDriverSessionId() != null) {
                    caps.put("chromeDriverSessionId", factory.getChromeDriverSessionId());
                }
            }
            setResult(caps);
        } catch (STAppiumException e) {
            throw e;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            throw STAppiumException.newSessionNotCreateException(e.getMessage());
        }
    }

    @Override
    protected void executeIos() {
        try {
            Map<String, Object> originalCaps = getMap("desiredCapabilities");
            validatePlatform(originalCaps, "iOS");
            Map<String, Object> caps = CapabilityDefaults.withDefaults(originalCaps);
            // Must run before the context type is chosen, because it may rewrite the automation
            // name in the caps read on the next line.
            setAutomationName(caps);
            ContextType requestedContextType = CapabilityReader.getDriverTypeFor(
                    caps, CapabilityReader.isUiAutomation(caps)
            );
            Session newSession = new Session(caps);
            newSession.configure(requestedContextType);
            factory.registerSession(newSession);
            applyIosAlertSettings(caps, originalCaps);
            applySessionOptions(caps);
            setResult(caps);
        } catch (STAppiumException e) {
            throw e;
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            throw STAppiumException.newSessionNotCreateException(e.getMessage());
        }
    }

    /**
     * Presence is checked on the original capabilities, so values added by defaults do not count
     * as requested; the boolean values come from the defaulted map.
     */
    private void applyIosAlertSettings(Map<String, Object> caps, Map<String, Object> originalCaps) {
        boolean isUiAutomation = CapabilityReader.isUiAutomation(caps);
        boolean hasAutoAcceptAlerts = CapabilityReader.hasCapability(originalCaps,
                AppiumCapability.AUTO_ACCEPT_ALERTS);
        boolean hasAutoDismissAlerts = CapabilityReader.hasCapability(originalCaps,
                AppiumCapability.AUTO_DISMISS_ALERTS);

        final boolean autoAcceptAlerts =
                CapabilityReader.readBooleanOrFalse(caps, AppiumCapability.AUTO_ACCEPT_ALERTS);
        final boolean autoDismissAlerts =
                CapabilityReader.readBooleanOrFalse(caps, AppiumCapability.AUTO_DISMISS_ALERTS);

        String notSupportedMsg =
                "cannot set capability '%s' to '%s', this capability supported only on iOS 9 and higher.";
        // Under UIAutomation, any explicit alert capability fails, even one set to false.
        if (isUiAutomation && hasAutoAcceptAlerts) {
            throw STAppiumException.newSessionNotCreateException(
                    String.format(notSupportedMsg,
                            AppiumCapability.AUTO_ACCEPT_ALERTS.capName,
                            String.valueOf(autoAcceptAlerts)));
        }
        if (isUiAutomation && hasAutoDismissAlerts) {
            throw STAppiumException.newSessionNotCreateException(
                    String.format(notSupportedMsg,
                            AppiumCapability.AUTO_DISMISS_ALERTS.capName,
                            String.valueOf(autoDismissAlerts)));
        }
        // With both set to true, creation fails, whichever automation is used.
        if (autoAcceptAlerts && autoDismissAlerts) {
            throw STAppiumException.newSessionNotCreateException(
                    "Cannot set both capabilities '" + AppiumCapability.AUTO_ACCEPT_ALERTS.capName +
                            "' and '" + AppiumCapability.AUTO_DISMISS_ALERTS.capName +
                            "' simultaneously to true");
        }

        // Each property is written false first and then true only if requested, so both are set
        // explicitly for every iOS session.
        controller.setProperty("ios.auto.accept.alerts", "false");
        if (autoAcceptAlerts) {
            controller.setProperty("ios.auto.accept.alerts", "true");
        }
        controller.setProperty("ios.auto.dismiss.alerts", "false");
        if (autoDismissAlerts) {
            controller.setProperty("ios.auto.dismiss.alerts", "true");
        }
    }

    /**
     * Takes the part before the first dot of device.version's "text"; "12.4.1" gives 12. A missing
     * value or a non-numeric part is logged and gives -1.
     */
    public int getPlatformMajorVersion() {
        try {
            return Integer.parseInt(
                    ((String) controller.getDeviceProperty("device.version")
                            .get("text")).split("\\.")[0].trim()
            );
        } catch (Exception e) {
            _log.error("Failed to get device platform version, " + e.getMessage(), e);
            return -1;
        }
    }

    private static boolean isUiOrXcuiAutomation(String automationName) {
        // Compared case-insensitively; a null name matches neither and so leads to XCUITest.
        return "UIAutomation".equalsIgnoreCase(automationName) ||
                "XCUITest".equalsIgnoreCase(automationName);
    }

    private void setAutomationName(Map<String, Object> caps) {
        int platformMajorVersion = getPlatformMajorVersion();
        // Only a major version from 1 to 8 forces UIAutomation. A non-positive result, such as -1
        // after a failed read, or version 9 and up keeps a requested UIAutomation or XCUITest and
        // otherwise sets XCUITest; 14 with any other name gives XCUITest.
        if (platformMajorVersion > 0 && platformMajorVersion < 9) {
            caps.put(AppiumCapability.AUTOMATION_NAME.capName, "UIAutomation");
        } else {
            if (!isUiOrXcuiAutomation(CapabilityReader.getAutomationName(caps))) {
                caps.put(AppiumCapability.AUTOMATION_NAME.capName, "XCUITest");
            }
        }
    }

    private void applySessionOptions(Map<String, Object> caps) {
        Optional<String> projectPath = CapabilityReader.getProjectBaseDirectory(caps);
        if (projectPath.isPresent()) {
            controller.setProjectBaseDirectory(projectPath.get());
        }

        Optional<ReportOptions> reportOptions = CapabilityReader.getReportOptions(caps);
        if (reportOptions.isPresent()) {
            ReportOptions r = reportOptions.get();
            controller.setReporter(r.format, r.directory, r.testName);
        } else {
            // Without report options, reporting and pass images are switched off and speed is set
            // to FAST.
            controller.setShowReport(false);
            controller.setShowPassImageInReport(false);
            controller.setSpeed("FAST");
        }

        // Each known capability becomes a controller property; a failing one is logged and
        // skipped, so the others still apply.
        CapabilityReader.extractKnownCapabilities(caps).forEach((key, value) -> {
            try {
                controller.setProperty(key, value);
            } catch (Exception e) {
                _log.error(String.valueOf(e), e);
            }
        });

        CapabilityReader.getOrientation(caps).ifPresent(orientation -> Orientation.setOrientation(controller, orientation));
        // The profile is applied with zero delay; an unknown or blank profile throws a
        // RuntimeException that the caller's catch turns into SESSION_NOT_CREATED.
        CapabilityReader.getNvProfile(caps).ifPresent(profile -> NetworkConditions.applyProfileWithoutDelay(controller, profile));
        controller.setDefaultTimeout(1000);
        // The launch runs through the factory's regular command path, and a failed CommandResult's
        // message becomes the session-not-created message.
        CommandResult result = factory.create(CommandDefinition.LAUNCH_APP).execute();
        if (!result.isSuccess()) {
            throw STAppiumException.newSessionNotCreateException(result.getMessage());
        }
    }
}
