/*
 * Holds one device's applied network profile: the IP it targets, the device's display name, the
 * profile name, and the timer task that will reset it. The timer task is null for untimed
 * conditions.
 */
package com.torlelin.image.network;

import java.util.TimerTask;

class NetworkCondition
{
	String					deviceIp	= null;
	String					deviceName	= null;
	String					profileName	= null;
	TimerTask				timerTask	= null;
	final NetworkConditions	owner;

	public NetworkCondition(NetworkConditions owner, String deviceIp, String deviceName, String profileName, TimerTask timerTask)
	{
		this.owner = owner;
		this.deviceIp = deviceIp;
		this.deviceName = deviceName;
		this.profileName = profileName;
		this.timerTask = timerTask;
	}

	public String getDeviceIp()
	{
		return deviceIp;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getProfileName()
	{
		return profileName;
	}

	public TimerTask getTimerTask()
	{
		return timerTask;
	}
}
