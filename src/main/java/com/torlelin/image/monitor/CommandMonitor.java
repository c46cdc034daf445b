/*
 * Base for monitors whose value is a device counter named by getCommandName. readValue asks the
 * device for the raw counter, and recordSample has the device format it before storing it with the
 * sample time through addData.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public abstract class CommandMonitor extends Monitor {
	public CommandMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
	}

	public final Object readValue() {
		Object result = device.readCounter(getCommandName());
		return result;
	}

	@Override
	public final void recordSample(Object currentValue, long currTime, long startTime) {
		String _result = device.formatCounter(getCommandName(), String.valueOf(currentValue));
		MonitorData data = new MonitorData();
		data.data = _result;
		data.time = currTime;
		addData(data);
	}

	public abstract String getCommandName();
}
