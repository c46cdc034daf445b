/*
 * Transit callback that, when a device has no minicap client yet, registers its state listeners
 * and starts the SET_UP transition. SET_UP starts the client through the manager, RETRY_TO_SET_UP
 * goes to a retry handler and FAILED_TO_CREATE to a failure handler. Both handlers use this task's
 * dispatcher, config and deadline.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;

class ClientSetUpTask implements TransitCallback {

	final MinicapServiceImpl manager;

	final StepReporter deviceOptions;

	final String serial;

	final DeviceSession settings;

	final MinicapConfig context;

	final IDevice device;

	final DeviceStateManager dispatcher;

	final long timeoutMillis;

	ClientSetUpTask(MinicapServiceImpl manager, String serial, StepReporter deviceOptions, MinicapConfig context, IDevice device, DeviceSession settings, DeviceStateManager dispatcher, long timeoutMillis) {
		super();
		this.manager = manager;
		this.serial = serial;
		this.deviceOptions = deviceOptions;
		this.context = context;
		this.device = device;
		this.settings = settings;
		this.dispatcher = dispatcher;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public void run(int attempt) {
		// Holding the manager's lock makes the client check and the listener registration one step
		// with respect to other code locking the manager.
		synchronized (this.manager) {
			MinicapClient client = this.manager.getClient(this.serial);
			if (client == null) {
				DeviceState.SET_UP.addListener(this.serial, (name, _attempt) ->
					this.manager.startClient(name, this.deviceOptions, this.context, this.device, this.settings, _attempt)
				);
				DeviceState.RETRY_TO_SET_UP.addListener(this.serial, new SetUpRetryHandler(this));
				DeviceState.FAILED_TO_CREATE.addListener(this.serial, new SetUpFailureHandler(this));
				this.dispatcher.requestTransit(DeviceState.SET_UP, ++attempt, this.serial);
			}
		}
	}
}
