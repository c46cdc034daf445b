/*
 * Logs a failed client creation and moves the device to UNKNOWN_DEVICE with the next attempt
 * number.
 */
package com.torlelin.device.android.minicap;

class SetUpFailureHandler implements StateListener {

	final ClientSetUpTask parent;

	SetUpFailureHandler(ClientSetUpTask parent) {
		this.parent = parent;
	}

	@Override
	public void process(String name, int attempt) {
		MinicapServiceImpl.log.error(()->"Failed to create a minicap client for device #" + name);
		this.parent.dispatcher.requestTransit(DeviceState.UNKNOWN_DEVICE, ++attempt, name);
	}
}
