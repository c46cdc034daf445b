/*
 * Handles RETRY_TO_SET_UP by waiting the configured interval and re-entering SET_UP at the next
 * revision. It moves to FAILED_TO_CREATE instead once the next attempt would fall at or after the
 * creation deadline, or once the manager has stopped running.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.Waiter;

class RetryCreationHandler implements DeviceIdStateHandler
{

	final ClientCreationTask creation;

	private int retries;

	RetryCreationHandler( final ClientCreationTask creation )
	{
		this.creation = creation;
	}

	@Override
	public void process( final String deviceSerial, final int revision )
	{
		this.retries = revision;
		final long interval = creation.clientCustomization.getIntervalBetweenCreationRetries().ms();
		final long nextCreationAttempt = System.currentTimeMillis() + interval;

		// For example, with the deadline 5000 ms away, a 2000 ms interval passes this check, while
		// a 6000 ms interval gives up without sleeping.
		if ( !isBeforeDeadline( nextCreationAttempt ) )
		{
			giveUp( deviceSerial );
			return;
		}

		Waiter.sleep( interval );

		// The time being compared has not changed, so after the sleep only a cleared running flag
		// can cause a give-up.
		if ( isBeforeDeadline( nextCreationAttempt ) )
		{
			creation.owner.stateMachine.transitOnId( DeviceState2.SET_UP, retries + 1, deviceSerial );
		}
		else
		{
			giveUp( deviceSerial );
		}
	}

	private boolean isBeforeDeadline( final long nextCreationAttempt )
	{
		return nextCreationAttempt < creation.creationDeadline && creation.owner.running.get();
	}

	private void giveUp( final String deviceSerial )
	{
		MinicapClientManager._log.d( () -> "Even after a few retries during " + creation.clientCustomization.getTimeoutOfAllAttemptsToStartMinicap()
				.ms() + ", no minicap client could be created for #" + deviceSerial );
		creation.owner.stateMachine.transitOnId( DeviceState2.FAILED_TO_CREATE, retries + 1, deviceSerial );
	}

}
