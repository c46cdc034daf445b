/*
 * Lifecycle states of a device's minicap client that DeviceStateManager moves between; each
 * constant also keeps one listener per device ID, which runs when that state is committed without
 * an explicit callback.
 */
package com.torlelin.device.android.minicap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum DeviceState {

	UNKNOWN_DEVICE,
	START_CREATING,
	RESTART_CREATING,
	RETRY_TO_SET_UP,
	SET_UP,
	RUNNING,
	TO_RESTART,
	TO_STOP,
	ALMOST_STOPPED,
	STOPPED,
	FAILED_TO_CREATE,
	INTERRUPTED,
	TERMINATED;

	private final Map<String, StateListener> stateListeners = Collections.synchronizedMap(new HashMap<>());

	public void addListener(String deviceId, StateListener listener) {
		stateListeners.put(deviceId, listener);
	}

	public StateListener getListener(String deviceId) {
		return stateListeners.get(deviceId);
	}
}
