/*
 * Keeps one lazily created manager for a remote host device, holding the device, weakly referenced
 * listeners and a shared status listener. getHostAgent looks up the cloud agent for the device's
 * agent host and adds one if none exists. stop unregisters the status listener and then switches
 * adb back to the local bridge.
 */
package com.torlelin.device.remotehost;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoteHostManager
  {
	Logger mLog = Logger.getLogger(RemoteHostManager.class);
	private Device device;
	/**
	 * Listeners are held weakly, so one with no other strong reference can be garbage collected
	 * while still in the list.
	 */
	private List<WeakReference<RemoteHostListener>> listenerRefs = new ArrayList<>();
	static RemoteHostManager instance = null;
	private static final DeviceListener statusListener = new RemoteHostStatusListener();

	public static RemoteHostManager getInstance()
	  {
		synchronized (RemoteHostManager.class)
		  {
			if (instance == null)
			  {
				 instance = new RemoteHostManager();
			  }
		  }
		return instance;
	  }

	protected void onDeviceStatusChanged(Device device, DeviceStatus state)
	  {

	  }

	private void registerStatusListener()
	  {
		try
		  {
			DeviceManager.getInstance().addDeviceListener(statusListener);
		  }
		catch (Exception e)
		  {
			mLog.warn("Failed to add device status change listener", e);
		  }
	  }


	private void unregisterStatusListener()
	  {
		DeviceManager.getInstance().removeDeviceListener(statusListener);
	  }

	private static CloudAgentClient getHostAgent(Device device)
	  {
		if (device == null)
		  {
			return null;
		  }

		final String hostAndPort = device.getDeviceInfo().getAgentHost();
		// An agent already known for this host is reused; otherwise addAgent registers it and the
		// lookup runs again.
		CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(hostAndPort);

		if (agent != null)
		  {
			return agent;
		  }

		try
		  {
			RemoteAgentManager.getInstance().addAgent(device.getDeviceInfo().getAgentHost(), device.getDeviceInfo().isSecured());
			return RemoteAgentManager.getInstance().findAgent(device.getDeviceInfo().getAgentHost());
		  }
		catch (Exception e)
		  {
			String info = "Failed to reach remote host machine of the device: " +
					  device.getDeviceInfo().getSerialNumber() + " " + e.getMessage();
			// Failures are rethrown with the device serial and message; the exception's cause, not
			// the exception itself, is passed on.
			throw new InternalException(e.getCause(), info, "OPERATION_FAILURE");
		  }
	  }

	public void openDevice()
	  {
		if (device != null)
		  {
			device.openDevice();
		  }
	  }

	public void closeDevice()
	  {
		if (device != null)
		  {
			device.closeDevice();
		  }
	  }

	public void addListener(RemoteHostListener l)
	  {
		if (listenerRefs != null)
		  {
			listenerRefs.add(new WeakReference<>(l));
		  }
	  }

	public void stop()
	  {
		// Unregistering is outside the try, so a failure there propagates before the local bridge
		// is enabled; a bridge failure is only logged.
		unregisterStatusListener();
		try
		  {
			AdbBridgeManager.getInstance().enableLocalBridge();
		  }
		catch (Exception e)
		  {
			mLog.warn("remote debug failed to enable local adb", e);
		  }
	  }
  }
