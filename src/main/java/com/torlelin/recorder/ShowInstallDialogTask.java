/*
 * Runnable that installIfMissing posts with SwingUtilities.invokeLater, to make the install
 * loading dialog visible on the event thread while the InstallAppWorker runs.
 */
package com.torlelin.recorder;

import imagestudio.LoadingDialog;

final class ShowInstallDialogTask implements Runnable {
  final LoadingDialog dialog;
  final RecordingController controller;

  ShowInstallDialogTask(RecordingController recordingController, LoadingDialog dialog) {
    this.controller = recordingController;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    this.dialog.setVisible(true);
  }
}
