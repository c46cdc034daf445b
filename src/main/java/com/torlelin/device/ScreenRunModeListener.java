/*
 * Callback that receives a ScreenRunMode value whenever one is reported.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;

public interface ScreenRunModeListener {
	void onScreenRunMode(ScreenRunMode screenRunMode);
}
