package com.torlelin.device.android;

import com.torlelin.utils.DontObfuscate;

/**
 * Device properties that the on-device automation servers report (the carrier and SIM card
 * identifiers); get() is the key the server knows the property by.
 */
@DontObfuscate
public enum UiAutomatorDeviceProp {

  NETWORK_OPERATOR_NAME("networkOperatorName"),
  NETWORK_OPERATOR_ID("networkOperatorId"),
  IMEI("imei"),
  SIM_SERIAL_NUMBER("simSerialNumber");

  private final String name;

  private UiAutomatorDeviceProp(String s) {
    this.name = s;
  }

  public String get() {
    return name;
  }
}
