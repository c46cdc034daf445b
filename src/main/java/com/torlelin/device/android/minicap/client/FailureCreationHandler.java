/*
 * Handles FAILED_TO_CREATE for a serial by logging the failure and moving that serial to
 * UNKNOWN_DEVICE at the next revision.
 */
package com.torlelin.device.android.minicap.client;

class FailureCreationHandler implements DeviceIdStateHandler
{
	final ClientCreationTask creation;

	FailureCreationHandler( final ClientCreationTask creation )
	{
		this.creation = creation;
	}

	@Override
	public void process( final String deviceSerial, final int revision )
	{
		MinicapClientManager._log.e( () -> "Failed to create a minicap client for device #" + deviceSerial );
		creation.owner.stateMachine.transitOnId( DeviceState2.UNKNOWN_DEVICE, revision + 1, deviceSerial );
	}
}
