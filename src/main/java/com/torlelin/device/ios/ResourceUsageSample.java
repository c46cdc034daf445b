package com.torlelin.device.ios;

import java.util.Date;

/**
 * One resource usage reading of an iOS device: when it was measured and the plist text that the
 * device sent (CPU and memory totals and the running processes).
 */
public class ResourceUsageSample implements Cloneable {
	public Date time;
	public String info;

	public ResourceUsageSample(Date time, String info) {
		this.time = time;
		this.info = info;
	}

	public Date getTime() {
		return time;
	}

	public String getInfo() {
		return info;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
