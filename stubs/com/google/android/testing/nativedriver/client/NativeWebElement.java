// Stand-in for com.google.android.testing.nativedriver.client.NativeWebElement (Android
// NativeDriver, not served by Maven Central): an element of the NativeDriver server, bound to its
// client.
package com.google.android.testing.nativedriver.client;

import org.openqa.selenium.remote.RemoteWebElement;

public class NativeWebElement extends RemoteWebElement {
  public NativeWebElement(NativeDriverClient client) {
    setParent(client);
  }
}
