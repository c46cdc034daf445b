/*
 * Device listener in which only deviceStatusChange has a body; it returns early for a null device
 * and for an Android device.
 */
package com.torlelin.device.remotehost;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;

final class RemoteHostStatusListener implements DeviceListener
  {
	@Override
	public void deviceEdited(Device device)
	  {

	  }

	@Override
	public void deviceAdded(Device device)
	  {

	  }

	@Override
	public void deviceRemoved(Device device)
	  {

	  }

	@Override
	public void stopRecording(Device device)
	  {

	  }

	@Override
	public void deviceStatusChange(Device device, DeviceStatus state)
	  {
		// The null check comes first because the type check dereferences the device.
		if (device == null)
		  {
			return;
		  }

		if (device.getDeviceInfo().getDeviceType() == DeviceType.ANDROID)
		  {
			return;
		  }
	  }
  }
