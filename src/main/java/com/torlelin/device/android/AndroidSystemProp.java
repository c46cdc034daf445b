package com.torlelin.device.android;

/**
 * Android system properties that the agent reads with getprop; get() is the property's key.
 */
public enum AndroidSystemProp {

  BOOT_MODE_COMPLETE("sys.boot_completed");

  private final String name;

  private AndroidSystemProp(String s) {
    this.name = s;
  }

  public String get() {
    return name;
  }
}
