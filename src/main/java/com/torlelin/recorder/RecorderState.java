/*
 * Read-only view of the recording session: its application string and its outside-app and
 * recording flags.
 */
package com.torlelin.recorder;

public interface RecorderState {
  String getApplication();

  boolean isOutsideApp();

  boolean isRecording();
}
