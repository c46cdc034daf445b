/*
 * Resets the RemoteDebugManager singleton when its current device reports a status change and is
 * no longer Ready or Open; all other callbacks have empty bodies.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;

final class DeviceStatusListener implements DeviceListener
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
		if (device == null)
		  {
			return;
		  }

		// A device with another serial, or one still Ready or Open, is ignored.
		if ((RemoteDebugManager.getInstance().isCurrentDevice(device) == false) ||
				  (RemoteDebugManager.isDeviceReady(device) == true))
		  {
			return;
		  }

		RemoteDebugManager.getInstance().reset();
	  }
  }
