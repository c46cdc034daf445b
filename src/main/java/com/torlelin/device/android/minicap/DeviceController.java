package com.torlelin.device.android.minicap;

import com.torlelin.device.OrientationListener;

/**
 * Starts and stops screen capture of a device for orientation listeners.
 */
interface DeviceController extends OrientationSource2 {

  void start(OrientationListener orientation);

  /**
   * Stops capture for this listener using the given stop mode.
   */
  void stop(OrientationListener orientation, StopMode mode);

  String getScreenSize();
}
