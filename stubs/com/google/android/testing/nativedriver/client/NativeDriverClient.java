// Stand-in for com.google.android.testing.nativedriver.client.NativeDriverClient (Android
// NativeDriver, not served by Maven Central): a remote WebDriver that talks to the NativeDriver
// server on the device and decodes elements into NativeWebElements.
package com.google.android.testing.nativedriver.client;

import java.net.URL;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

public class NativeDriverClient extends RemoteWebDriver {
  public NativeDriverClient(URL remoteAddress, Capabilities capabilities) {
    super(remoteAddress, capabilities);
    setElementConverter(new NativeWebElementConverter(this, this));
  }

  /** Sends one command to the NativeDriver server (open to the client's keyboard and elements). */
  @Override
  protected Response execute(String driverCommand, Map<String, ?> parameters) {
    return super.execute(driverCommand, parameters);
  }
}
