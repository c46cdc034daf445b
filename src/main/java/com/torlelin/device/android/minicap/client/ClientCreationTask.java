/*
 * Carries everything needed to create a client for one device serial and runs as a revision
 * callback. When run, it wires that serial's SET_UP, RETRY_TO_SET_UP and FAILED_TO_CREATE handlers
 * and then starts setup. The retry and failure handlers later read its fields, including the
 * shared owner and the creation deadline.
 */
package com.torlelin.device.android.minicap.client;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.MinicapClient;

class ClientCreationTask implements RevisionCallback
{
	final String deviceSerial;
	final StepReporter stepReporter;
	final IMinicapClientCustomization clientCustomization;
	final IDevice device;
	final DeviceContext attempt;
	final AndroidDeviceControl deviceController;
	final long creationDeadline;
	final MinicapClientManager owner;

	ClientCreationTask( final MinicapClientManager owner, final String deviceSerial, final StepReporter stepReporter,
						final IMinicapClientCustomization clientCustomization, final IDevice device,
						final DeviceContext previousAttempt, final AndroidDeviceControl deviceController, final long creationDeadline )
	{
		this.owner = owner;
		this.deviceSerial = deviceSerial;
		this.stepReporter = stepReporter;
		this.clientCustomization = clientCustomization;
		this.device = device;
		this.attempt = previousAttempt;
		this.deviceController = deviceController;
		this.creationDeadline = creationDeadline;
	}

	@Override
	public void run( final int revision )
	{
		// Holding the manager's monitor makes the registry check and the handler wiring one step
		// relative to other synchronized manager code, such as perish.
		synchronized ( owner )
		{
			final MinicapClient registeredClient = owner.getRegisteredClient( deviceSerial );
			// If a client is already registered, nothing is wired and no transition happens.
			if ( registeredClient == null )
			{
				// The SET_UP processor calls retrySetUp with the revision it is handed, reusing
				// this task's arguments and previous attempt.
				DeviceState2.SET_UP.setDefaultProcessor( deviceSerial, (s, rev) -> owner.retrySetUp( s, stepReporter, clientCustomization, device,
						attempt, rev, deviceController ) );
				DeviceState2.RETRY_TO_SET_UP.setDefaultProcessor( deviceSerial, new RetryCreationHandler( this ) );
				DeviceState2.FAILED_TO_CREATE.setDefaultProcessor( deviceSerial, new FailureCreationHandler( this ) );
				// Entering SET_UP at the next revision triggers the processor registered above,
				// which starts the first launch attempt.
				owner.stateMachine.transitOnId( DeviceState2.SET_UP, revision + 1, deviceSerial );
			}
		}
	}


}
