/*
 * Fixed Android system property keys. get() returns the key string that callers pass to device
 * property lookups, such as the release version read by getAndroidVersion.
 */
package com.torlelin.device.android;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public enum AndroidProp {

  SDK_LEVEL("ro.build.version.sdk"), PREVIEW_SDK_LEVEL("ro.build." +
      "version.preview_sdk"), CHARACTERISTICS("ro.build.characteristics"),
  CPU_ABI("ro.product.cpu.abi"), VERSION_RELEASE("ro.build.version.release"),
  MODEL("ro.product.model"),
  MANUFACTURE("ro.product.manufacturer"), IP_ADDRESS("dhcp.wlan0.ipaddress"),
  SERIAL_NO("ro.serialno"),;

  private final String name;

  private AndroidProp(String s) {
    this.name = s;
  }

  public String get() {
    return name;
  }

}
