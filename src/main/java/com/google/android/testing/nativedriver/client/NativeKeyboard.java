/*
 * Keyboard that turns key input into remote commands run by the driver client. sendKeys sends all
 * its keys in one command, while pressing and releasing use the modifier-key command with isdown
 * set to true or false.
 */
package com.google.android.testing.nativedriver.client;

import com.google.android.testing.nativedriver.by.ExtendedDriverCommand;
import com.google.common.collect.ImmutableMap;

import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.Keys;

/**
 * A keyboard that sends keys through the driver client's execute command.
 */
class NativeKeyboard implements Keyboard {

  final NativeDriverClient client;

  NativeKeyboard(NativeDriverClient client) {
    this.client = client;
  }

  @Override
  public void sendKeys(CharSequence... keysToSend) {
    // The whole varargs array goes under the single 'value' parameter.
    client.execute(
        ExtendedDriverCommand.SEND_KEYS_TO_SESSION, ImmutableMap.of("value", keysToSend));
  }

  /**
   * Sends the same command and parameters as pressKey but takes a Keys value.
   */
  public void pressModifierKey(Keys keys) {
    client.execute(ExtendedDriverCommand.SEND_MODIFIER_KEY_TO_ACTIVE_ELEMENT,
        ImmutableMap.of("value", keys, "isdown", true));
  }

  @Override
  public void pressKey(CharSequence keys) {
    client.execute(ExtendedDriverCommand.SEND_MODIFIER_KEY_TO_ACTIVE_ELEMENT,
        ImmutableMap.of("value", keys, "isdown", true));
  }

  public void releaseModifierKey(Keys keys) {
    client.execute(ExtendedDriverCommand.SEND_MODIFIER_KEY_TO_ACTIVE_ELEMENT,
        ImmutableMap.of("value", keys, "isdown", false));
  }

  @Override
  public void releaseKey(CharSequence keys) {
    client.execute(ExtendedDriverCommand.SEND_MODIFIER_KEY_TO_ACTIVE_ELEMENT,
        ImmutableMap.of("value", keys, "isdown", false));
  }
}
