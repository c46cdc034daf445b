/*
 * Handle that DeviceDisplayRegistry's connect methods return; it listens to orientation, can be
 * stopped and answers frame-listener and rotation queries.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.OrientationListener;
import com.torlelin.utils.concurrent.Stoppable;

public interface OrientationSource extends OrientationSource2, OrientationListener, Stoppable {
	boolean supports(FrameListener callback);
	boolean waitFor(FrameListener callback, long timeoutMs);
	boolean isRotation(int rot);
}
