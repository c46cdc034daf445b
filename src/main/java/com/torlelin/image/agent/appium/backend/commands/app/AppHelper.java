/*
 * Static helpers that check the device's installed apps and drive the Chrome package on Android
 * through controller and shell calls.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.ControllerInterface;

import java.util.Arrays;
import java.util.Objects;

public class AppHelper {

    public static boolean isAppInstalled(ControllerInterface controller, String bundleId) {
        Objects.requireNonNull(controller, "controller cannot be null");
        Objects.requireNonNull(bundleId, "app Id cannot be null");
        // The package list is read from the textArray key of the installed-applications result;
        // each entry is trimmed, then compared exactly with the bundle id.
        String[] data = (String[]) (String[]) controller.getInstalledApplications().get("textArray");
        if (data != null && data.length != 0) {
            return Arrays.stream(data).anyMatch(x -> x.trim().equals(bundleId));
        } else {
            return Boolean.FALSE;
        }
    }

    static void launchChrome(ControllerInterface controller) {
        controller.run("am start -a android.intent.action.MAIN -n com.android.chrome/com.google.android.apps.chrome.Main");
    }

    static void clearChrome(ControllerInterface controller) {
        controller.applicationClearData("com.android.chrome");
        controller.applicationClose("com.android.chrome");
    }

    static void resetChrome(ControllerInterface controller) {
        // Data is cleared and Chrome closed before it is launched, so it starts with its data
        // cleared.
        clearChrome(controller);
        launchChrome(controller);
    }
}
