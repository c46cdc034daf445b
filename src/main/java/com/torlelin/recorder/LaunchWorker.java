/*
 * Opens the chosen device and then calls RecordingController.prepareRecording on a SwingWorker
 * thread. When it finishes, it closes the loading dialog and brings the device window to the
 * front.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.imagestudio.model.Originator;

import imagestudio.LoadingDialog;
import imagestudio.actions.DeviceOpener;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Runs prepareRecording off the event thread. The result is an Originator or null.
 */
class LaunchWorker extends SwingWorker {
  private LoadingDialog dialog;
  private RecordData recordData;
  /**
   * Read once from the RecordData: an AbstractDevice, another chooser entry such as the desktop
   * string, or null.
   */
  final Object device;
  final RecordingController controller;

  public LaunchWorker(RecordingController recordingController, LoadingDialog dialog, RecordData recordData) {
    super();
    this.controller = recordingController;
    this.dialog = dialog;
    this.recordData = recordData;
    this.device = this.recordData.getDevice();
  }

  protected Originator prepareAndRecord() {
    try {
      if (this.device == null) {
        return this.controller.prepareRecording(this.recordData);
      } else if (!(this.device instanceof AbstractDevice) || this.device instanceof WindowsPhoneDevice) {
        // Non-device entries and Windows Phone devices skip the opening step.
        return this.controller.prepareRecording(this.recordData);
      } else {
        // Waits up to 10 s for the device to open. If that does not report success, a further 5 s
        // pause follows and preparation goes on anyway.
        if (!DeviceOpener.openAndWait((AbstractDevice)this.device, 10000)) {
          Thread.sleep(5000);
        }
        return this.controller.prepareRecording(this.recordData);
      }
    } catch (Exception e) {
      // Any exception is logged and becomes null, so startRecording returns null instead of failing.
      Logger.getLogger(LaunchWorker.class).warn("Starting the recording failed", e);
      return null;
    }
  }

  @Override
  protected void done() {
    this.dialog.dispose();
    super.done();
    // Only device sessions have a window to raise; the desktop entry and null are skipped.
    if (this.device != null && this.device instanceof AbstractDevice && ((AbstractDevice)this.device).getDeviceWindow() != null) {
      ((AbstractDevice)this.device).getDeviceWindow().toFront();
    }
  }

  @Override
  protected Object doInBackground() {
    return prepareAndRecord();
  }
}
