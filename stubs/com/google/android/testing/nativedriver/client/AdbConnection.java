// Stand-in for com.google.android.testing.nativedriver.client.AdbConnection (Android NativeDriver,
// not served by Maven Central): the adb tool and the settings a driver client reaches the device
// with. A null port, timeout or retry count leaves adb's own default.
package com.google.android.testing.nativedriver.client;

public class AdbConnection {
  private final String adbPath;
  private final Integer port;
  private final Integer timeout;
  private final Integer retryCount;

  public AdbConnection(String adbPath, Integer port, Integer timeout, Integer retryCount) {
    this.adbPath = adbPath;
    this.port = port;
    this.timeout = timeout;
    this.retryCount = retryCount;
  }

  public String getAdbPath() {
    return adbPath;
  }

  public Integer getPort() {
    return port;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public Integer getRetryCount() {
    return retryCount;
  }
}
