/*
 * Handles the set-network-conditions command: reads "profileName" and "ms" from the request,
 * rejects blank names and negative durations, and resolves the name case-insensitively against the
 * controller's profile list. It then applies the resolved profile and calls markTerminated on the
 * session. Each check throws before the controller is touched, so a failed request changes
 * nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.network;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.Optional;

public class SetNetworkConditionsCommand extends BaseCommand {

  public void validateProfile(String profileName) {
    if (profileName == null || profileName.trim().isEmpty()) {
      throw new RuntimeException(String.format("Failed to set network virtualization profile = '%s'. Empty profile is invalid", profileName));
    }
  }

  private void validateDuration(int duration) {
    if (duration < 0) {
      throw new RuntimeException("Invalid duration. Duration must be greater than zero");
    }
  }

  /**
   * Returns the first controller profile equal to the trimmed name ignoring case, in the
   * controller's spelling; with no match it throws, naming the requested profile in the message.
   */
  public String resolveProfile(String profileName) {
    String[] profiles = (String[]) mController.getNVProfiles().get("textArray");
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
   * markTerminated runs only if the controller call returned without throwing.
   */
  private void applyConditions(String profileName, int duration) {
    mController.setNetworkConditions(profileName, duration);
    session.markTerminated();
  }

  /**
   * Order matters: resolveProfile trims the name, so it must run after validateProfile has ruled
   * out null.
   */
  public void setNetworkConditions(String profileName, int duration) {
    validateProfile(profileName);
    validateDuration(duration);
    profileName = resolveProfile(profileName);
    applyConditions(profileName, duration);
  }

  @Override
  protected void doExecute() {
    String profileName = getFirstString("profileName");
    int duration = getInt("ms");
    setNetworkConditions(profileName, duration);
  }
}
