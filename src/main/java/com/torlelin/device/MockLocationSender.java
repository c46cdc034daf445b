/*
 * Sets or clears a mock location on an Android device through a helper APK. The APK is installed
 * once per device object and recorded in mockLocationsProviderInstalled. Before sending
 * coordinates, sendLocation enables mock locations with a shell command chosen by Android version
 * and, unless the agent is embedded, checks the result. Both methods then start the helper's
 * service with an intent whose extras carry the action and any coordinates.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.image.agent.InternalException;

import java.io.File;

class MockLocationSender implements LocationSender {
    final AndroidDevice2 device;

    MockLocationSender(final AndroidDevice2 device) {
        this.device = device;

    }

    @Override
    public void sendLocation(MockLocation location) {
        // reboot runs before the try block, so its exceptions reach the caller unwrapped.
        this.device.reboot();
        try {
            // The flag is set only after installation returns, so a failed install is tried again
            // on the next call.
            if (!this.device.mockLocationsProviderInstalled) {
                final File file = new File(AndroidDevice2.getAdbFile(), "MockLocationsProvider.apk");
                this.device.installApplication(file.getAbsolutePath(), false, true, false);
                this.device.mockLocationsProviderInstalled = true;
            }

            String enableCommand = null;
            String verificationCommand = null;
            String verificationMessage = null;
            String errorMessage = null;

            // Versions below 6.0 use the secure mock_location setting; 6.0 and above grant the
            // app-op to com.data.locs. For example, 5.1 takes the first branch and 6.0 the second.
            if (this.device.deviceVersion < 6.0) {
                enableCommand = "settings put secure mock_location 1";
                verificationCommand = "settings get secure mock_location";
                verificationMessage = "1";

                errorMessage = "Failed to set mock location. "
                        + "Please enable the option 'Developer options -> Allow mock locations' at the devices settings";
            } else {
                enableCommand = "appops set com.data.locs android:mock_location allow";
                verificationCommand = "appops get com.data.locs android:mock_location";
                verificationMessage = "MOCK_LOCATION: allow";

                errorMessage = "Failed to set mock location. "
                        + "Please enable the option 'Developer options -> select 'com.data.locs' as mock location app' at the devices settings";
            }

            this.device.getInjector().executeShellCommand(enableCommand, 1000);
            // When the agent is embedded the check is skipped. A null result is also accepted.
            if (!AgentFlags.isEmbedded()) {

                final String result = this.device.getInjector().executeShellCommand(verificationCommand, 1000);
                if (result != null && !result.contains(verificationMessage)) {
                    // This RuntimeException is caught just below and rethrown as InternalException
                    // with a generic message, so the settings guidance survives only in the cause.
                    throw new RuntimeException(errorMessage);
                }
            }

            // %f prints six decimals, so a latitude of 32.0853 is sent as "32.085300".
            final String command = String.format("am startservice --user 0 -n com.data.locs/.MockLocationService "
                    + " --es %s %s --es %s %f --es %s %f", "Action", "SetMockLocation", "IntentMockLatitude",
                    location.latitude(), "IntentMockLongitude", location.longitude());
            this.device.getInjector().executeShellCommand(command, 5000);
        } catch (final Exception e) {
            DeviceLog._log.error("Internal exception: ", e);
            throw new InternalException(e, "Failed to send a mock location ", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void clearLocation() {
        // Unlike sendLocation, installation here runs before reboot and outside the try, so
        // its failures are not wrapped.
        if (!this.device.mockLocationsProviderInstalled) {
            final File file = new File(AndroidDevice2.getAdbFile(), "MockLocationsProvider.apk");
            this.device.installApplication(file.getAbsolutePath(), false, true, false);
            this.device.mockLocationsProviderInstalled = true;
        }
        try {
            // Unlike in sendLocation, reboot runs inside the try here, so its failures are wrapped
            // in InternalException.
            this.device.reboot();
            // The clear intent carries only the Action extra, with no coordinates.
            final String command2 = String.format("am startservice --user 0 -n com.data.locs/.MockLocationService "
                    + "--es %s %s", "Action", "ClearMockLocation");
            this.device.getInjector().executeShellCommand(command2, 5000);
        } catch (final Exception e) {
            DeviceLog._log.error("Internal exception: ", e);
            throw new InternalException(e, "Failed to send clear location ", InternalException.INTERNAL_ERROR);
        }
    }
}
