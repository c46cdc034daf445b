/*
 * Tracks network-profile conditions per cloud device serial number and applies them through
 * CloudServerLogic. Untimed conditions go into activeConditions. Timed ones go into
 * pendingConditions with a ResetTask on the shared Timer; when it fires, it calls
 * resetNetworkConditions to cancel the profile and reapply any active one. The same singleton
 * starts and stops packet captures and remembers each device's target file until stop downloads it
 * from the cloud server. It also caches the profile names the server lists.
 */
package com.torlelin.image.network;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.device.Device;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.FileDownloader;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class NetworkConditions
{
	private static Logger								log							= Logger.getLogger(NetworkConditions.class);

	public static final String							EMPTY						= "";

	private static final String							HOST_PORT_SEPARATOR			= ":";
	private static final String							TEST_SUBNET_PREFIX			= "192.168.254.";

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile NetworkConditions			instance					= null;

	/**
	 * A single Timer background thread runs every ResetTask for this instance.
	 */
	private Timer										timer						= null;

	/**
	 * Stays null until refreshProfiles runs, and getProfileNames needs it set.
	 */
	private String[]									profileNames				= null;
	private Map<String, NetworkCondition>				activeConditions			= null;
	/**
	 * Keyed by device serial number. A device can have both a pending and an active entry: the
	 * pending profile is applied over the active one until its timer fires.
	 */
	private Map<String, NetworkCondition>				pendingConditions			= null;
	/**
	 * Maps each device serial number to the file path its capture will be downloaded to.
	 */
	private Map<String, String>							pcapDevices					= null;

	private NetworkConditions()
	{
		activeConditions = new HashMap<String, NetworkCondition>();
		pendingConditions = new HashMap<String, NetworkCondition>();
		pcapDevices = new HashMap<String, String>();
		timer = new Timer();
	}

	public static NetworkConditions getInstance()
	{
		if (instance == null)
		{
			synchronized (NetworkConditions.class)
			{
				if (instance == null)
				{
					instance = new NetworkConditions();
				}
			}
		}

		return instance;
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String value)
	{
		return ((value == null) || (value.trim().isEmpty()));
	}

	private static boolean isInTestSubnet(String deviceIp)
	{
		return deviceIp.startsWith(TEST_SUBNET_PREFIX);
	}

	public boolean hasPendingConditions(String deviceSN)
	{
		return (pendingConditions.get(deviceSN) != null);
	}

	public boolean hasActiveConditions(String deviceSN)
	{
		return (activeConditions.get(deviceSN) != null);
	}

	public void setNetworkConditions(Device device, String profileName) throws Exception
	{
		// A timeout of zero makes the condition last until it is reset.
		setNetworkConditionsTimed(device, profileName, 0);
	}

	/**
	 * Checks the device, then resolves the target IP. A blank profile name resets instead of
	 * applying. The timeout is in milliseconds, as passed to Timer.schedule, and zero or less
	 * applies the profile permanently.
	 */
	public void setNetworkConditionsTimed(Device device, String profileName, int timeout) throws Exception
	{
		if (device == null)
		{
			throw new Exception("Unable to set network conditions, device is not set");
		}

		if (!device.getDeviceInfo().isRemote())
		{
			throw new Exception("This device is not a cloud device.");
		}

		String deviceSN = device.getDeviceInfo().getSerialNumber();
		String deviceName = device.getFullName();

		if (isBlank(profileName))
		{
			resetNetworkConditions(deviceSN, deviceName);
			return;
		}

		String deviceIp = null;

		try
		{
			// With exactly one colon, the part before it becomes the profile name and the part
			// after it the IP, both trimmed. With two colons the split has three parts, so the
			// device's own address is used instead.
			if (isHostAndPort(profileName))
			{
				String[] splittedHostPort = profileName.split(HOST_PORT_SEPARATOR);

				profileName = splittedHostPort[0].trim();
				deviceIp = splittedHostPort[1].trim();
			}
			else
			{
				InetAddress inetAddress = device.getIpAddress();

				if (inetAddress == null)
				{
					throw new Exception("Unable to get device IP address");
				}

				deviceIp = inetAddress.getHostAddress();

				if (deviceIp == null)
				{
					throw new Exception("Unable to get device IP address");
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while resolving the address is reported with this one generic message.
			throw new Exception("Unable to get device IP address");
		}

		// The loopback address is refused, whether it came from the profile text or from the
		// device.
		if ("127.0.0.1".equals(deviceIp))
		{
			throw new Exception("Illegal device IP address");
		}

		applyTimedConditions(deviceSN, deviceIp, deviceName, profileName, timeout);
	}

	/**
	 * Synchronized together with applyTimedConditions, because ResetTask calls this method from
	 * the timer thread. With no pending entry, the active entry is dropped and the profile
	 * canceled. With a pending entry, its task is canceled, the profile canceled, and any active
	 * condition reapplied, so a timed profile falls back to the permanent one beneath it.
	 */
	public synchronized void resetNetworkConditions(String deviceSN, String deviceName)
	{
		NetworkCondition pendingCondition = pendingConditions.remove(deviceSN);

		if (pendingCondition == null)
		{
			activeConditions.remove(deviceSN);
			registerCloudDevice(deviceSN, deviceName);
			return;
		}

		if (pendingCondition.getTimerTask() != null)
		{
			pendingCondition.getTimerTask().cancel();
		}

		registerCloudDevice(deviceSN, deviceName);

		NetworkCondition activeCondition = activeConditions.get(deviceSN);

		if (activeCondition != null)
		{
			applyProfile(deviceSN, activeCondition.getDeviceIp(), activeCondition.getDeviceName(), activeCondition.getProfileName());
		}
	}

	/**
	 * Asks the session CloudServerLogic to cancel the profile applied to the device. Every apply
	 * path calls this before applyProfile.
	 */
	private void registerCloudDevice(String deviceSN, String deviceName)
	{
		CloudServerLogic.getSessionInstance().cancelProfileApply(deviceSN, deviceName);
	}

	/**
	 * Removes any earlier pending entry and cancels its timer, so only the newest timed request
	 * can reset. A permanent request replaces the active entry; a timed one leaves it intact so
	 * the reset can restore it. Example: with active profile A, a request for B with timeout 5000
	 * applies B, and 5000 ms later the reset cancels B and reapplies A.
	 */
	private synchronized void applyTimedConditions(String deviceSN, String deviceIp, String deviceName, String profileName, int timeout)
	{
		NetworkCondition pendingCondition = pendingConditions.remove(deviceSN);

		if (pendingCondition != null)
		{
			TimerTask timerTask = pendingCondition.getTimerTask();

			if (timerTask != null)
			{
				timerTask.cancel();
			}
		}

		if (timeout <= 0)
		{
			activeConditions.put(deviceSN, new NetworkCondition(this, deviceIp, deviceName, profileName, null));
			registerCloudDevice(deviceSN, deviceName);
			applyProfile(deviceSN, deviceIp, deviceName, profileName);
		}
		else
		{
			ResetTask resetTask = new ResetTask(this, deviceSN, deviceName);

			timer.schedule(resetTask, timeout);

			pendingConditions.put(deviceSN, new NetworkCondition(this, deviceIp, deviceName, profileName, resetTask));

			registerCloudDevice(deviceSN, deviceName);
			applyProfile(deviceSN, deviceIp, deviceName, profileName);
		}
	}

	private void applyProfile(String deviceSN, String deviceIp, String deviceName, String profileName)
	{
		CloudServerLogic.getSessionInstance().applyProfile(deviceSN, deviceIp, deviceName, profileName);
	}

	private static boolean isHostAndPort(String profileName)
	{
		// A null profile name never counts as the host-and-port form.
		if (profileName == null)
		{
			return false;
		}

		String[] splittedHostPort = profileName.split(HOST_PORT_SEPARATOR);

		return (splittedHostPort.length == 2);
	}

	/**
	 * Asks the cloud server for its profile list only when connected. Otherwise, or if listing
	 * throws, the cached names become an empty array.
	 */
	public void refreshProfiles()
	{
		boolean isConnected = CloudServerController.CONTROLLER.isConnectedToCloudServer();

		try
		{
			List<CloudServerNVProfile> profiles = ((isConnected) ? CloudServerController.CONTROLLER.getNVProfiles() : new ArrayList<CloudServerNVProfile>());

			profileNames = profiles.stream().map(profile -> profile.getName()).collect(Collectors.toList()).toArray(new String[0]);
		}
		catch (Exception ex)
		{
			profileNames = new String[0];
		}
	}

	/**
	 * Returns a new array, so callers may change it freely. With showNoneValue set, EMPTY is
	 * placed first: cached names [A, B] give [EMPTY, A, B].
	 */
	public String[] getProfileNames(boolean showNoneValue)
	{
		// The field is read once into a local, so a concurrent refreshProfiles cannot swap arrays
		// between the length read and the copy.
		String[] profileNames = this.profileNames;

		int firstNameOffset = 0;

		if (showNoneValue)
		{
			firstNameOffset = 1;
		}

		String[] profileNamesClone = new String[profileNames.length + firstNameOffset];

		System.arraycopy(profileNames, 0, profileNamesClone, firstNameOffset, profileNames.length);

		if (showNoneValue)
		{
			profileNamesClone[0] = EMPTY;
		}

		return profileNamesClone;
	}

	/**
	 * Makes the same checks as setNetworkConditionsTimed, with capture-specific messages, but
	 * always uses the device's own address.
	 */
	private String getDeviceIp(Device device) throws Exception
	{
		if (device == null)
		{
			throw new Exception("Unable to start capture network dump. device is not set");
		}

		if (!device.getDeviceInfo().isRemote())
		{
			throw new Exception("Unable to start capture network dump. this device is not a cloud device.");
		}

		InetAddress inetAddress = device.getIpAddress();

		if (inetAddress == null)
		{
			throw new Exception("Unable to start capture network dump. Unable to get device IP address");
		}

		String deviceIp = inetAddress.getHostAddress();

		if (deviceIp == null)
		{
			throw new Exception("Unable to start capture network dump. Unable to get device IP address");
		}

		if ("127.0.0.1".equals(deviceIp))
		{
			throw new Exception("Unable to start capture network dump. Illegal device IP address");
		}

		return deviceIp;
	}

	/**
	 * The file path is kept until stopPcapCapture downloads the capture to it.
	 */
	public void startPcapCapture(Device device, String filePath) throws Exception
	{
		String deviceIp = getDeviceIp(device);
		String deviceSN = device.getDeviceInfo().getSerialNumber();
		CloudServerLogic.getSessionInstance().startPcapCapture(deviceSN, deviceIp);
		// The path is stored only after the server call returns without throwing, so a failed
		// start leaves no entry.
		pcapDevices.put(deviceSN, filePath);
	}

	public String stopPcapCapture(Device device) throws Exception
	{
		String deviceIp = getDeviceIp(device);
		String deviceSN = device.getDeviceInfo().getSerialNumber();
		// If this call throws, the stored path stays, and isPcapCapturing keeps returning true for
		// the device.
		CloudServerLogic.getSessionInstance().stopPcapCapture(deviceSN, deviceIp);
		// The path is null when no capture was recorded for this device by startPcapCapture.
		String filePath = pcapDevices.remove(deviceSN);
		downloadPcap(deviceSN, deviceIp, filePath);
		return filePath;
	}

	/**
	 * Reflects only captures started through startPcapCapture on this instance.
	 */
	public boolean isPcapCapturing(Device device)
	{
		if ((device == null) || (device.getDeviceInfo() == null))
		{
			return false;
		}

		String deviceSN = device.getDeviceInfo().getSerialNumber();
		return pcapDevices.containsKey(deviceSN);
	}

	/**
	 * Builds the download URL from the server's scheme, host and port plus the device serial and
	 * IP, then writes the file to filePath. Nothing is thrown: an InternalException is shown in an
	 * error dialog, and any other exception is logged.
	 */
	public void downloadPcap(String deviceSN, String deviceIp, String filePath)
	{
		String csServer = CloudServerClient.getInstance().getCloudServerUrl();

		ConnectionSettings cs = new ConnectionSettings(csServer);

		// Without a configured cloud server URL, nothing is downloaded.
		if (csServer == null)
		{
			log.error("Error downloading PCAP file. No cloud server is defined");
			return;
		}

		try
		{
			String pcapUrl = ((cs.isSecure()) ? "https://" : "http://") + cs.getHost() + ":" + cs.getPort() + "/api/v2/configuration/nv-pcap-file/" + deviceSN + "/"
					+ deviceIp + "/download";

			FileDownloader.downloadToPath(new URL(pcapUrl), filePath, cs);
		}
		catch (InternalException ex)
		{
			Dialogs.getInstance().showError(ex.getMessage());
		}
		catch (Exception ex)
		{
			log.error("Could not get pcap file for deviceSN=" + deviceSN, ex);
		}
	}
}
