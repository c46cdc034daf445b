/*
 * Validates a network virtualization profile name and duration, resolves the name against the
 * profiles the controller lists, and applies it through the controller. applyProfile and
 * applyProfileWithDuration share one path: blank-name check, negative-duration check,
 * case-insensitive lookup, then setNetworkConditions. resetNetworkConditions skips validation and
 * lookup and sends an empty name with duration 0 directly.
 */
package com.torlelin.image.agent.appium.backend.commands.network;

import com.torlelin.image.ControllerInterface;

import java.util.Arrays;
import java.util.Optional;

public class NetworkVirtualizationHelper {

    /**
     * A null, empty or whitespace-only name fails here, before any controller call is made.
     */
    private static void validateProfile(String profileName) {
        if(profileName == null || profileName.trim().isEmpty()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = '%s'. Empty profile is invalid", profileName));
        }
    }
    /**
     * Only negative values are rejected; zero passes, which is the value applyProfile uses.
     */
    private static void validateDuration(int duration) {
        if (duration < 0) {
            throw new RuntimeException("Invalid duration. Duration must be greater than zero");
        }
    }

    /**
     * Trims the requested name and compares it case-insensitively with the "textArray" entry of
     * getNVProfiles, returning the first match in the controller's own spelling, so " slow " would
     * come back as "Slow" if the controller lists "Slow". A name with no match throws before any
     * condition is applied.
     */
    private static String findProfile(ControllerInterface ctrl, String profileName) {
        String[] profiles = (String[]) ctrl.getNVProfiles().get("textArray");
        String matchingProfile = profileName.trim();
        Optional<String> foundProfile = Arrays.stream(profiles).filter(e -> e.equalsIgnoreCase(matchingProfile)).findFirst();
        if (foundProfile.isPresent()) {
            profileName = foundProfile.get();
        } else {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = %s. Profile does not exist", profileName));
        }
        return profileName;
    }

    /**
     * Same checks and lookup as applyProfileWithDuration, with the duration fixed at 0.
     */
    public static void applyProfile(ControllerInterface mController, String profileName) {
        applyProfileWithDuration(mController, profileName, 0);
    }

    public static void applyProfileWithDuration(ControllerInterface mController, String profileName, int duration) {
        validateProfile(profileName);
        validateDuration(duration);
        profileName = findProfile(mController, profileName);
        mController.setNetworkConditions(profileName, duration);
    }

    /**
     * Calls the controller directly, because an empty name would fail validateProfile.
     */
    public static void resetNetworkConditions(ControllerInterface mController) {
        mController.setNetworkConditions("", 0);
    }
}
