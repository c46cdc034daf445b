/*
 * Checks that a network virtualization profile name is non-blank and that the delay is not
 * negative. It then matches the name case-insensitively against the controller's profile list and
 * applies the matched entry, spelled as it appears in that list. applyProfileWithoutDelay is
 * applyProfile with a zero delay. Every failed check throws a plain RuntimeException with a
 * formatted message.
 */
package com.torlelin.image.agent.appium.backend.commands.network;

import com.torlelin.image.ControllerInterface;

import java.util.Arrays;
import java.util.Optional;

public class NetworkConditions {
    private static void checkProfileName(String profile) {
        if (profile == null || profile.trim().isEmpty()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = '%s'. " +
                    "Empty profile is invalid", profile));
        }
    }

    private static void checkDuration(int delay) {
        if (delay < 0) {
            // Zero passes this check; only negative delays are rejected.
            throw new RuntimeException("Invalid duration. Duration must be greater than zero");
        }
    }

    private static String findProfile(final ControllerInterface controller, String profile) {
        // Expects the "textArray" entry to be a String array; any other type fails here with
        // ClassCastException.
        final String[] profiles = (String[]) controller.getNVProfiles().get("textArray");
        // Only trimmed; letter case is handled by equalsIgnoreCase, so " slow " matches a listed
        // "Slow".
        final String profileLower = profile.trim();
        final Optional<String> found = Arrays.stream(profiles)
                .filter(p -> p.equalsIgnoreCase(profileLower)).findFirst();
        if (!found.isPresent()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = %s." +
                    " Profile does not exist", profile));
        } else {
            // Returns the list's own spelling, which is the value passed to setNetworkConditions.
            return found.get();
        }
    }

    public static void applyProfileWithoutDelay(final ControllerInterface controller, String profile) {
        applyProfile(controller, profile, 0);
    }

    public static void applyProfile(final ControllerInterface controller, String profile, int delay) {
        checkProfileName(profile);
        checkDuration(delay);

        controller.setNetworkConditions(findProfile(controller, profile), delay);
    }
}
