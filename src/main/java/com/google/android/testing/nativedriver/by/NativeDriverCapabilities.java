package com.google.android.testing.nativedriver.by;

import org.openqa.selenium.Platform;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Creates a DesiredCapabilities instance to support native Android WebDriver tests.
 */
public final class NativeDriverCapabilities {

  private NativeDriverCapabilities() { /* no instances */ }

  public static DesiredCapabilities create() {
    // Every call returns a new, mutable instance with browser "android native", version "2.2" and
    // platform ANDROID.
    return new DesiredCapabilities("android native", "2.2", Platform.ANDROID);
  }
}
