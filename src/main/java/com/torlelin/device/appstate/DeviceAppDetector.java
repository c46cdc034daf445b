/*
 * Single shared dispatcher that forwards app foreground and background events to every registered
 * listener, in registration order. A listener that throws is logged and skipped, so the remaining
 * listeners still get the event.
 */
package com.torlelin.device.appstate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DeviceAppDetector {
	INSTANCE;
	private static Logger _log = LoggerFactory.getLogger(DeviceAppDetector.class);
	/**
	 * Copy-on-write, so listeners may be added or removed while events are dispatched; each
	 * dispatch walks the list as it was when it began.
	 */
	private List<DeviceAppListener> deviceAppDetectorLIsteners = new CopyOnWriteArrayList<DeviceAppListener>();
	
	public void addListener(DeviceAppListener listener)
	{
		deviceAppDetectorLIsteners.add(listener);
	}
	
	public void removeListener(DeviceAppListener listener)
	{
		deviceAppDetectorLIsteners.remove(listener);
	}
	
	public void onApplicationDidBecomeForeground(AppDescriptor appDescriptor)
	{
		for(DeviceAppListener listener : deviceAppDetectorLIsteners)
		{
			try
			{
				listener.applicationDidBecomeForeground(appDescriptor);
			}catch(Exception e)
			{
				_log.warn("Got an exception", e);
			}
		}
	}
	public void onApplicationDidBecomeBackground(AppDescriptor appDescriptor)
	{
		for(DeviceAppListener listener : deviceAppDetectorLIsteners)
		{
			try
			{
				listener.applicationDidBecomeBackground(appDescriptor);
			}catch(Exception e)
			{
				_log.warn("Got an exception", e);
			}
		}
	}
}
