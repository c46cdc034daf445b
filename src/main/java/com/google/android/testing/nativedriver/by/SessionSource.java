/*
 * Supplies a DriverSession to whatever code asks for one.
 */
package com.google.android.testing.nativedriver.by;

public interface SessionSource {
  DriverSession getSession();
}
