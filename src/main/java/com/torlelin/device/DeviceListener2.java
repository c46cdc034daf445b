/*
 * Callbacks for device status changes, additions, removals and a general refresh of the device
 * list.
 */
package com.torlelin.device;

public interface DeviceListener2 {
  public void onDeviceStatusChanged(AbstractDevice device, DeviceStatus oldStatus);

  public void onRefresh();

  public void onDeviceAdded(AbstractDevice device);

  public void onDeviceRemoved(AbstractDevice device);

}
