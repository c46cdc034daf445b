/*
 * Keeps one lazily created manager for remote debugging that holds the current device, debug mode
 * and start/stop listeners. Static helpers decide whether a device qualifies and is ready, and
 * serial numbers tie status events to the current device. checkAdbVersions reads adb version text
 * locally through ProcessRunner and remotely through the cloud agent. It parses both with
 * AdbVersion and throws InternalException on any failure or mismatch.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.device.android.ProcessRunner;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.utils.OsUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoteDebugManager
  {
	private static final String ADB_BRIDGE_NAME = "adb bridge";
	private static final int ADB_PORT = 5037;

	private static Logger _log = Logger.getLogger(RemoteDebugManager.class);
	private static RemoteDebugManager instance = null;
	private int adbPid = -1;
	/**
	 * The current device; hasDevice and isCurrentSerial read it, and null means none is held.
	 */
	private Device device = null;
	private List<RemoteDebugListener> listeners = new ArrayList<>();
	private RemoteDebugMode mode = RemoteDebugMode.NON;
	/**
	 * One shared instance, so removeDeviceListener receives the same object that
	 * registerStatusListener added.
	 */
	private static DeviceListener statusListener = new DeviceStatusListener();

	private RemoteDebugManager()
	  {
	  }

	/**
	 * A failed registration is only logged, so the manager keeps working without status-driven
	 * resets.
	 */
	private void registerStatusListener()
	  {
		try
		  {
			DeviceManager.getInstance().addDeviceListener(statusListener);
		  }
		catch (Exception e)
		  {
			_log.warn("Remote debug unable to add device status change listener");
		  }
	  }

	public void unregisterStatusListener()
	  {
		DeviceManager.getInstance().removeDeviceListener(statusListener);
	  }

	public static RemoteDebugManager getInstance()
	  {
		synchronized (RemoteDebugManager.class)
		  {
			if (instance == null)
			  {
				instance = new RemoteDebugManager();
			  }
		  }
		return instance;
	  }

	public static boolean isSupport(Device device)
	  {
		// Only remote devices qualify: remote ANDROID on any OS, remote IOS_APP only on macOS;
		// e.g. a remote IOS device or any local device gives false.
		if ( (device == null) || (device.getDeviceInfo() == null) ||
				  (device.getDeviceInfo().isRemote() == false) )
		  return false;

		final DeviceInfoImpl deviceInfo = device.getDeviceInfo();
		return DeviceType.ANDROID == deviceInfo.getDeviceType() ||
				  ( OsUtils2.isMacOs() && DeviceType.IOS_APP == deviceInfo.getDeviceType() );
	  }

	public static boolean isAndroidSupported(Device device)
	  {
		return RemoteDebugManager.isSupport(device) &&
				  DeviceType.ANDROID == device.getDeviceInfo().getDeviceType();
	  }

	public boolean hasDevice()
	  {
		return (device != null);
	  }

	public static boolean isDeviceReady(Device device)
	  {
		if (device == null)
		  return false;

		// Both Ready and Open count as ready; any other state, or null, does not.
		return ((device.getState() == DeviceStatus.Ready) || (device.getState() == DeviceStatus.Open));
	  }

	public boolean isCurrentDevice(Device device)
	  {
		if (device == null)
		  return false;

		return isCurrentSerial(device.getDeviceInfo().getSerialNumber());
	  }

	public boolean isCurrentSerial(String serialNumber)
	  {

		// False with no current device or a null serial; otherwise an exact, case-sensitive match.
		if ((device == null) || (serialNumber == null))
		  {
			return false;
		  }

		return serialNumber.equals(device.getDeviceInfo().getSerialNumber());
	  }

	public synchronized void reset()
	  {
	  }

	private String getLocalAdbVersion()
	  {
		final String adbPath = ImageStudioConfiguration.getInstance2().getAdbPath();
		final File workingDir = new File(adbPath).getParentFile();

		// Runs the configured adb with the version argument from adb's own directory, with a 5000
		// ms timeout.
		return ProcessRunner.runAdbWithTimeout(workingDir, 5000L, adbPath, "version");
	  }

	private String getRemoteAdbVersion(CloudAgentClient agentClient)
	  {
		try
		  {
			// The remote call gets 60000 ms, and any failure is rethrown as InternalException with
			// OPERATION_FAILURE.
			return agentClient.getAgentManagementService().runAdbShell(60000L, "version");
		  }
		catch (Exception e)
		  {
			_log.error("adb getting remote version failed", e);
			throw new InternalException(null, "Unable to retrieve remote machine adb version", "OPERATION_FAILURE");
		  }
	  }

	private void checkAdbVersions(CloudAgentClient agentClient)
	  {
		AdbVersion localAdbVersion = null;
		AdbVersion remoteAdbVersion = null;

		// Local is read before remote, so a local failure throws without contacting the agent;
		// AdbVersion's IllegalArgumentException for blank output also lands in these catches.
		try
		  {
			localAdbVersion = new AdbVersion(this, getLocalAdbVersion());
		  }
		catch (Exception e)
		  {
			String info = "local machine adb version is not available";
			_log.error(info, e);
			throw new InternalException(null, info, "OPERATION_FAILURE");
		  }

		try
		  {
			remoteAdbVersion = new AdbVersion(this, getRemoteAdbVersion(agentClient));
		  }
		catch (Exception e)
		  {
			String info = "Remote machine adb version is not available";
			_log.error(info, e);
			throw new InternalException(null, info, "OPERATION_FAILURE");
		  }

		// E.g. local version 1.0.41 revision r1 against remote Version 1.0.41 revision r1 passes,
		// but remote revision R1 would throw, since only the version ignores case.
		if (localAdbVersion.equals(remoteAdbVersion) == false)
		  {
			final String info = String.format("Mismatch ADB versions." +
					  "Local machine ADB [%s] Remote machine ADB [%s]", localAdbVersion, remoteAdbVersion);
			throw new InternalException(null, info, "OPERATION_FAILURE");
		  }
	  }

	private void stopIosDebug(Device iosDevice)
	  {
		// The split result must have at least three parts, and the second must parse as an integer
		// or Integer.valueOf throws NumberFormatException.
		final String[] hostAndPort = RemoteAgentManager.splitHostAndPort(iosDevice.getDeviceInfo().getAgentHost());
		AgentManagementClientFactory.createIosService(hostAndPort[0],
				  Integer.valueOf(hostAndPort[1]), hostAndPort[2],30000,iosDevice.getDeviceInfo().isSecured()).stopIosDebugService();
	  }

	public void addListener(RemoteDebugListener l)
	  {
		// Duplicates are not filtered, so a listener added twice is notified twice.
		if (listeners != null)
		  listeners.add(l);
	  }

	public void clearListeners()
	  {
		if (listeners != null)
		  listeners.clear();
	  }

	private void notifyStarted(Device device, RemoteDebugMode mode)
	  {
		if (listeners == null)
		  {
			return;
		  }

		for (RemoteDebugListener l : listeners)
		  {
			// Exceptions are caught per listener and logged, so the remaining listeners are still
			// notified.
			try
			  {
				l.onStarted(device, mode);
			  }
			catch (Exception e)
			  {
				_log.warn("Remote Debug failed to notify onStarted");
			  }
		  }
	  }

	private void notifyStopped(Device device, RemoteDebugMode mode)
	  {
		if (listeners == null)
		  {
		    return;
		  }

		for (RemoteDebugListener l : listeners)
		  {
			try
			  {
				l.onStopped(device, mode);
			  }
			catch (Exception e)
			  {
				_log.warn("Remote Debug failed to notify onStarted");
			  }
		  }
	  }

	public boolean isMode(RemoteDebugMode m)
	  {
		return ( (mode != null) && (m != null) && (mode == m) );
	  }
  }
