// Stand-in for com.google.android.testing.nativedriver.client.AdbException (Android NativeDriver,
// not served by Maven Central): the adb tool cannot be found or run.
package com.google.android.testing.nativedriver.client;

public class AdbException extends RuntimeException {
  public AdbException(String message) {
    super(message);
  }
}
