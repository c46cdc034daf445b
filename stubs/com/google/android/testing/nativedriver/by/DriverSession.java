// Stand-in for com.google.android.testing.nativedriver.server.DriverSession (Android NativeDriver,
// not served by Maven Central): a driver session on the device, as a SessionSource hands it out.
package com.google.android.testing.nativedriver.by;

public interface DriverSession {
}
