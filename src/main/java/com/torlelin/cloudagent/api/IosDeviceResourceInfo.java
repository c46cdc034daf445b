package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Date;

/**
 * One resource usage sample of an iOS device, as the agent measured it: info is the sample as the
 * device reports it, time when it was taken and systemTime the agent clock when it was sent, both
 * on the agent clock.
 */
public class IosDeviceResourceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String info;
	private Date time;
	private Date systemTime;

	public IosDeviceResourceInfo(String info, Date time, Date systemTime) {
		this.info = info;
		this.time = time;
		this.systemTime = systemTime;
	}

	public String getInfo() {
		return info;
	}

	public Date getTime() {
		return time;
	}

	public Date getSystemTime() {
		return systemTime;
	}
}
