/*
 * Listens to DeviceManager and acts only on its stopRecording callback; the other callbacks do
 * nothing. That callback stops ScriptRecorder when it is recording and the reporting device is
 * RecordingController's current device.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;

import imagestudio.scriptbuilder.ScriptRecorder;

class DeviceStatusListener implements DeviceListener {
  final RecordingController controller;

  DeviceStatusListener(RecordingController recordingController) {
    this.controller = recordingController;
  }

  @Override
  public void deviceAdded(Device device) {
  }

  @Override
  public void deviceEdited(Device device) {
  }

  @Override
  public void deviceRemoved(Device device) {
  }

  @Override
  public void deviceStatusChange(Device device, DeviceStatus deviceStatus) {
  }

  @Override
  public void stopRecording(Device device) {
    AbstractDevice current = this.controller.getCurrentDevice();
    // Devices are matched by the name in their device info, not by identity. A null device, or no
    // current device, leaves the recorder running.
    if (device != null && current != null && ScriptRecorder.getInstance().isRecording() && device.getDeviceInfo().getName().equals(current.getDeviceInfo().getName())) {
      ScriptRecorder.getInstance().stopRecording();
    }
  }
}
