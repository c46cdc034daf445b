/*
 * Callback that receives numbered frames with a drawer, plus a dispose hook.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

public interface FrameListener {
  void onFrame(int frameId, ScreenDraw drawer);

  void dispose();
}
