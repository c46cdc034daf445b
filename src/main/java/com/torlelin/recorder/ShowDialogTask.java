/*
 * Runnable that startRecording posts with SwingUtilities.invokeLater, to make the Preparing For
 * Recording loading dialog visible on the event thread.
 */
package com.torlelin.recorder;

import imagestudio.LoadingDialog;

final class ShowDialogTask implements Runnable {
  final LoadingDialog dialog;
  final RecordingController controller;

  ShowDialogTask(RecordingController recordingController, LoadingDialog dialog) {
    this.controller = recordingController;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    this.dialog.setVisible(true);
  }
}
