/*
 * Handler run with a device ID and the committed revision when a state change has no explicit
 * callback.
 */
package com.torlelin.device.android.minicap;

interface StateListener {
	void process(String deviceId, int revNum);
}
