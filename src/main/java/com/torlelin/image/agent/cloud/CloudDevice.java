/*
 * Pairs a device's local info with its cloud server record and reservation details, and derives a
 * type string, a status string and whether this host owns it. In server mode the status comes from
 * the cloud server info; otherwise it comes from the iOS bridge list or the ADB bridge.
 */
package com.torlelin.image.agent.cloud;

import com.android.ddmlib.IDevice;
import com.torlelin.cloudagent.api.CloudDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.AdbBridgeManager;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloud2.CloudDeviceManager;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.StateConstants;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;

import com.torlelin.device.DeviceInfoImpl;

import java.util.ArrayList;
import java.util.Map;

/*
 * A device as seen by the cloud agent, with its reservation state.
 */
public final class CloudDevice {
	/**
	 * Fixed to CLOUD_SERVER, so the server-mode branches here and in AgentConnection are the ones
	 * taken.
	 */
	public static final int CLOUD_MODE = StateConstants.CLOUD_SERVER;
	public DeviceInfoImpl device;
	public CloudDeviceInfo info;
	public String userName;
	public String sessionId;
	public int slotIndex = -1;
	public CloudServerDeviceInfo cloudInfo;

	public CloudDevice(DeviceInfoImpl device, CloudDeviceInfo info,
			CloudServerDeviceInfo cloudInfo, String userName, String sessionId) {
		this.device = device;
		this.info = null;
		this.userName = userName;
		this.sessionId = sessionId;
		this.cloudInfo = cloudInfo;
	}

	/*
	 * returns a string representation of the device's type
	 */
	public final String getDeviceType() {
		return this.device.getDeviceType().toString();
	}

	/*
	 * returns a string representation of the device's reservation and
	 * connection status
	 */
	public final String getDeviceStatus() {
		// For example, an owner present with status "Online" gives "reserved Online".
		if (CLOUD_MODE == StateConstants.CLOUD_SERVER) {
			String status = this.cloudInfo.getDeviceStatus();
			status = (this.cloudInfo.getOwnerUsername() == null ? "unreserved"
					: "reserved")
					+ " " + status;
			return status;
		} else {
			String status = "offline";
			// A non-Android device counts as online only if a connected bridge entry has the same
			// serial number.
			if (!this.device.getDeviceType().equals(DeviceType.ANDROID)) {
				IosDeviceManager manager = IosDeviceManager.getInstance();
				for (DeviceBridge device : manager.devices) {
					if (device.serialNumber.equals(this.device.getSerialNumber())) {
						if (device.connected) {
							status = "online";
							break;
						}
					}
				}
			} else {
				AdbBridgeManager manager = AdbBridgeManager.getInstance();
				// The agent host is split at the colon and its first part is passed to
				// listDevices; the device is then looked up by its own serial number.
				String port = this.device.getAgentHost();
				String serial = port.split(":")[0];
				// grab all devices and associated ddmlib devices
				Map<String, IDevice> devices = manager.listDevices(serial);
				IDevice ddmDevice = devices.get(this.device.getSerialNumber());
				if (ddmDevice != null && ddmDevice.isOnline()) {
					status = "online";
				}
			}
			status = (this.info.getOwnerUsername() == null ? "unreserved"
					: "reserved")
					+ " " + status;
			return status;
		}
	}
	
	/*
	 * returns a boolean value, signaling whether or not this device is
	 * currently under the control of the current user
	 */
	public final boolean isAssignedToUser() {
		// Only the first configured server is consulted. The result is true only if user info
		// exists for it and its connection reports this host as owner of cloudInfo; userName and
		// sessionId play no part.
		CloudServerManager serverMgr = CloudServerManager.getInstance();
		String serverName = serverMgr.getFirstServerName();
		CloudServerUserInfo cloudUser = serverMgr.getUser(serverName);
		CloudDeviceManager cloudMgr = serverMgr.getConnection(serverName);
		if (cloudUser != null) {
			if (cloudMgr.isOwnedByThisHost(this.cloudInfo)) {
				return true;
			}
		}
		return false;
	}
}
