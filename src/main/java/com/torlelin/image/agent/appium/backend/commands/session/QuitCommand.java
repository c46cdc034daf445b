/*
 * Ends a session with a series of cleanup steps, each wrapped by runQuitStep so a failure is
 * logged and collected while later steps still run. Android first resets app data, and both
 * platforms then go home, call refreshIfNeeded and clear the location. Collected failures are
 * thrown together as one unknown-error exception. reportResult reports and generates output when a
 * reporter exists, and always releases the client and resets the factory, whether or not quit
 * succeeded.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.AndroidCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class QuitCommand extends PlatformCommand {

    @SuppressWarnings("Duplicates")
    @Override
    protected void executeOnAndroid() {
        List<Exception> errors = Lists.newArrayList();
        runQuitStep("reset Android AUT", this::resetAppData).ifPresent(errors::add);
        errors.addAll(collectQuitErrors());

        throwIfErrors(errors);
    }

    @Override
    protected void executeOnIos() {
        // Unlike Android, iOS has no app-data reset step.
        List<Exception> errors = collectQuitErrors();
        throwIfErrors(errors);
    }

    @SuppressWarnings("Duplicates")
    private void throwIfErrors(List<Exception> errors) {
        // A null or empty list means every step succeeded, and nothing is thrown.
        if (errors != null && errors.size() > 0) {
            throw STAppiumException.newUnknownErrorException(errors);
        }
    }

    /**
     * Skipped when the session was never initialized.
     */
    protected void clearLocation() {
        if (session.isInitialized()) {
            mController.clearLocation();
        }
    }

    /**
     * The three steps run in a fixed order, and a failure in one does not stop the ones after it.
     */
    private List<Exception> collectQuitErrors() {
        List<Exception> errors = new ArrayList<>();
        runQuitStep("go home", this::goHome).ifPresent(errors::add);
        runQuitStep("clear nv profile", this::refreshIfNeeded).ifPresent(errors::add);
        runQuitStep("clear location", this::clearLocation).ifPresent(errors::add);


        return errors;
    }

    /**
     * Clears data and uninstalls the package only when fullReset is set in the Android app options
     * and the don't-go-home-on-quit flag is false.
     */
    private void resetAppData() {

      Optional<AndroidCapabilities> caps = session.query(CapabilityReader::getAppOptions);

      if (!session.query(CapabilityReader.DONT_GO_HOME_ON_QUIT_READER) && caps.isPresent() && caps.get().fullReset) {
        mController.applicationClearData(caps.get().packageName);
        mController.uninstall(caps.get().packageName);
      }
    }

    private void goHome() {
        if (!session.query(CapabilityReader.DONT_GO_HOME_ON_QUIT_READER)) {
            mController.deviceAction("Home");
        }
    }

    /**
     * Returns empty on success and returns the exception otherwise; nothing thrown by the step
     * escapes.
     */
    private Optional<Exception> runQuitStep(String stepName, Runnable step) {
        try {
            _log.info(String.format("Executing '%s' during quit", stepName));
            step.run();
            _log.info(String.format("Executed '%s' during quit", stepName));
            return Optional.empty();
        } catch (Exception e) {
            _log.error(String.format("Failed to complete execution of '%s' during Quit command", stepName), e);
            return Optional.of(e);
        }
    }

    @Override
    protected void reportResult(CommandResult result) {
        mOptCommandReporter.ifPresent(cr -> {
            cr.reportCommand(context, result, true);
            mController.generateReport(false);
        });
        mController.releaseClient();
        commandFactory.reset();
    }
}
