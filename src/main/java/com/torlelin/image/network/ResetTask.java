/*
 * Timer task that, when it fires, resets the network conditions of the one device it was created
 * for.
 */
package com.torlelin.image.network;

import java.util.TimerTask;

class ResetTask extends TimerTask
{
	final String			deviceSN;
	final String			deviceName;
	final NetworkConditions	owner;

	ResetTask(NetworkConditions owner, String deviceSN, String deviceName)
	{
		this.owner = owner;
		this.deviceSN = deviceSN;
		this.deviceName = deviceName;
	}

	@Override
	public void run()
	{
		owner.resetNetworkConditions(deviceSN, deviceName);
	}
}
