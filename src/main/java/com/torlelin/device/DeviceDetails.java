/*
 * Holds a device's identity and connection fields, with derived checks for remote, reserved and
 * directly connected devices.
 */
package com.torlelin.device;

import com.torlelin.device.ios.DeviceModel;

public class DeviceDetails {
  public String           name            = null;
  public String          serialNumber    = null;
  public DeviceType      deviceType      = null;
  public String          host            = null;
  public String          ipAddress       = "127.0.0.1";
  public boolean         alwaysReserved  = false;
  public DeviceModel       iosDevice       = null;
  private String            label           = null;
  public String wpIdentifier    = null;
  public Boolean emulator;

  public final String getName() {
   // Falls back to the serial number when no name is set.
   return name == null ? this.serialNumber : this.name;
  }
  
  public final String getWpIdentifier() {
    return wpIdentifier;
  }

  public final String getSerialNumber() {
    return serialNumber;
  }

  public final DeviceType getDeviceType() {
    return deviceType;
  }

  public final String getHost() {
    return host;
  }

  public String getIpAddress() { return ipAddress; }

  public final boolean isRemote() {
    // A null address counts as local, as does the default 127.0.0.1.
    return ipAddress != null && !ipAddress.startsWith("localhost") && !ipAddress.startsWith("127.0.0.1");
  }

  public final boolean isReserved() {
    return !this.alwaysReserved && this.isRemote() ? false : true;
  }

  public final DeviceModel getIosDevice() {
    return iosDevice;
  }

  public final boolean isEmulator() {
    // Unboxes emulator, so it must be assigned before this is called.
    return emulator;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public final boolean isDirectlyConnected() {
    // Requires a host not starting with usb and a local address.
    return host != null && !this.host.startsWith("usb") && !this.isRemote() ? true : false;
  }
}
