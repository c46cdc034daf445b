/*
 * Converts JSON values from the remote driver with Selenium's converter, but creates
 * NativeWebElement instances bound to the driver client as its elements.
 */
package com.google.android.testing.nativedriver.client;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.remote.internal.JsonToWebElementConverter;

class NativeWebElementConverter extends JsonToWebElementConverter {
  final NativeDriverClient client;

  NativeWebElementConverter(NativeDriverClient client, RemoteWebDriver driver) {
    super(driver);
    this.client = client;
  }

  @Override
  protected RemoteWebElement newRemoteWebElement() {
    return new NativeWebElement(client);
  }
}
