/*
 * Installs an application on a device on a SwingWorker thread while a LoadingDialog is up. done()
 * disposes the dialog, and it runs after success and after failure.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.action.InstallAppAction;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.utils.Dialogs;

import imagestudio.LoadingDialog;

import javax.swing.SwingWorker;

class InstallAppWorker extends SwingWorker<Void, Void> {
  private LoadingDialog dialog;
  private AbstractDevice device;
  private AppDescriptor application;
  final RecordingController controller;

  public InstallAppWorker(RecordingController recordingController, LoadingDialog dialog, AbstractDevice device, AppDescriptor application) {
    super();
    this.controller = recordingController;
    this.dialog = dialog;
    this.device = device;
    this.application = application;
  }

  @Override
  protected void done() {
    this.dialog.dispose();
    super.done();
  }

  @Override
  protected Void doInBackground() {
    try {
      new InstallAppAction(this.device, this.application).internalExecute();
    } catch (Exception e) {
      // The error is reported and then rethrown unchecked. SwingWorker keeps it, so a caller
      // blocked in get() receives it as an ExecutionException.
      Dialogs.reportError("Failed to install the application", "Recording");
      throw new RuntimeException("Failed to install the application: " + e.getMessage());
    }
    return null;
  }
}
