/*
 * Adds command names for sending keys and for pressing or releasing modifier keys to the remote
 * driver's command set.
 */
package com.google.android.testing.nativedriver.by;

import org.openqa.selenium.remote.DriverCommand;

public interface ExtendedDriverCommand extends DriverCommand {
  String SEND_KEYS_TO_SESSION = "sendKeysToElement";

  String SEND_MODIFIER_KEY_TO_ACTIVE_ELEMENT = "sendModifierKeyToActiveElement";
}
