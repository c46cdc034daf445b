/*
 * Wraps a ready RecordData as a RecordDataProvider, so startRecording reads built-up data and
 * RecordDialog input the same way.
 */
package com.torlelin.recorder;

class RecordDataHolder implements RecordDataProvider {
  final RecordData recordData;
  final RecordingController controller;

  RecordDataHolder(RecordingController recordingController, RecordData recordData) {
    this.controller = recordingController;
    this.recordData = recordData;
  }

  @Override
  public RecordData getRecordData() {
    return this.recordData;
  }
}
