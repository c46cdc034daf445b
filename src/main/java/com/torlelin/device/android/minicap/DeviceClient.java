/*
 * Per-device client handle that also receives rotation changes and can be disposed; listeners are
 * added with a timeout, and image quality can be changed.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.RotationListener;
import com.torlelin.utils.concurrent.Disposable;

public interface DeviceClient extends RotationListener, Disposable {
	boolean addListener(ClientListener listener, long timeout);

	boolean setQuality(int newQuality);

	boolean removeListener(ClientListener listener);

}
