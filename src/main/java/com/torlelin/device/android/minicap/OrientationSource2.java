package com.torlelin.device.android.minicap;

import com.torlelin.device.ScreenOrientation;

/**
 * Supplies the current screen orientation of a device.
 */
interface OrientationSource2 {

  /**
   * Returns the orientation current at the time of the call.
   */
  ScreenOrientation getOrientation();
}
