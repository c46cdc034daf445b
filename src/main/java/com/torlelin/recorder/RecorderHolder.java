/*
 * Static holder for the shared RecorderState. It is null until setInstance is called, which
 * RecordingController's constructor does.
 */
package com.torlelin.recorder;

public class RecorderHolder {
  private static RecorderState instance = null;

  public static RecorderState getInstance() {
    return instance;
  }

  public static void setInstance(RecorderState recorderState) {
    instance = recorderState;
  }
}
