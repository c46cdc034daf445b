/*
 * Sample stamped with its creation time that marks a monitoring start.
 */
package com.torlelin.monitor;

import java.util.Date;

public class StartMonitoringSample extends DeviceMonitorSample {
	public StartMonitoringSample(){
		super();
		setTime(new Date());
	}
	@Override
	public boolean doesStandForStartMonitoring(){
		return true;
	}
}
