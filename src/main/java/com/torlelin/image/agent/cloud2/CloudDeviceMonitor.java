/*
 * Polls the first configured cloud server for its device list and maps each cloud device's status
 * and ownership onto the matching local device in DeviceRegistry. A match is found by trying the
 * ios, ios_app, adb and wp registry keys with the cloud udid. A device reported offline by the
 * server, or a remote local device missing from the server list, is set Offline and disconnected.
 * State kept between calls throttles the logging and makes the default reservation time load once.
 * CloudDeviceMonitorTask runs monitor as a Runnable.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AdbBridgeManager;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;

import imagestudio.model.ReservationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Monitor devices that are connected to cloud server. Update status of local
 * devices.
 */
public class CloudDeviceMonitor {
	private static final Logger log = Logger.getLogger(CloudDeviceMonitor.class);
	public boolean enabled = false;
	private volatile boolean running = false;
	/**
	 * Counts calls to monitor; every 20th call writes a debug line.
	 */
	private volatile long iteration = 0;
	/**
	 * True until a fetch failure has been logged in full; later failures log warnings until a
	 * fetch succeeds.
	 */
	private boolean reportFailures = true;
	/**
	 * Set after the first attempt whether or not it succeeded, so the default reservation time is
	 * fetched at most once.
	 */
	private boolean reservationTimeSet = false;
	/**
	 * Time of the last device count log, used to log the count at most once every four minutes.
	 */
	private long lastCountLogTime = 0;

	/**
	 * Matches the devices reported by the cloud server to the devices of this
	 * agent by udid and updates their status.
	 */
	public final synchronized void monitor() {
		// Re-entry guard; the finally block clears it even after an early return or a failure.
		if (running) {
			return;
		}
		running = true;
		try {
			if (iteration % 20 == 0)
				log.debug("Monitor devices that are connected to cloud server. Iteration: " + iteration);
			iteration++;
			Set<String> seenUdids = new HashSet<String>();
			CloudServerManager cloudManager = CloudServerManager.getInstance();
			String firstServerName = cloudManager.getFirstServerName();
			// With no server configured nothing is checked, and the remote-device sweep below is
			// skipped as well.
			if (firstServerName == null) {
				return;
			}
			try {
				if (!reservationTimeSet) {
					CloudDeviceManager con = cloudManager.getConnection(firstServerName);
					int defualtReservationTimeInHours = con.facade.getDefualtReservationTimeInHours();
					ReservationSettings.setDefaultReservationTimeInHours(defualtReservationTimeInHours);
				}
			} catch (Throwable e) {
				log.warn("Cannt change default reservation time: " + e.getMessage());
			} finally {
				reservationTimeSet = true;
			}
			Collection<CloudServerDeviceInfo> deviceInfos;
			try {
				deviceInfos = cloudManager.getOfflineDevices(firstServerName, false);
				reportFailures = true;
			} catch (Exception e) {
				if (reportFailures) {
					log.error("Cannot get device list from cloud server " + e.getMessage(), e);
					reportFailures = false;
				}
				else {
					log.warn("Cannot get device list from cloud server " + e.getMessage());
				}
				// On failure the list is empty, so the sweep below marks every remote device
				// offline.
				deviceInfos = new ArrayList<CloudServerDeviceInfo>();
			}
			if (deviceInfos.size() > 0 && System.currentTimeMillis() - lastCountLogTime > 4 * 60 * 1000) {
				log.info("Number of online devices found on cloud server: " + deviceInfos.size());
				lastCountLogTime = System.currentTimeMillis();
			}
			for (CloudServerDeviceInfo deviceInfo : deviceInfos) {
				String udid = deviceInfo.getDeviceId();
				// Keys carry a platform prefix and the first hit wins: udid X is tried as ios:X,
				// then ios_app:X, adb:X and wp:X.
				AbstractDevice device = DeviceRegistry.getInstance().findDevice("ios:" + udid);
				if (device == null) {
					device = DeviceRegistry.getInstance().findDevice("ios_app:" + udid);					
				}
				if (device == null) {
					device = DeviceRegistry.getInstance().findDevice("adb:" + udid);
				}
				if (device == null) {
					device = DeviceRegistry.getInstance().findDevice("wp:" + udid);
				}
				if (device != null) {
					// Only matched udids are recorded, so cloud devices without a local match have
					// no effect.
					seenUdids.add(udid);
					
					// Reservation status is refreshed before isReserved (reserved by this user) is
					// read; any owner on the cloud server counts as in use.
					CloudServerManager.getInstance().updateReservedStatus(firstServerName, device.getDeviceInfo());
					boolean inUse = CloudDeviceManager.hasOwner(deviceInfo);
					boolean ownedByUser = device.isReserved();
					boolean offline = "offline".equalsIgnoreCase(deviceInfo.getDeviceStatus());
					boolean online = "online".equalsIgnoreCase(deviceInfo.getDeviceStatus());
					// An online device records the agent address the server reports; for example,
					// host h and port 8000 give "h:8000".
					if (online) {
						String remoteHostPort = deviceInfo.getAgentHost() + ":" + deviceInfo.getAgentPort();
						device.getDeviceInfo().setAgentAddress(remoteHostPort);
					}
					// The checks run in this order: offline disconnects the device; any other
					// non-online status maps to Unauthorized, Error or Offline; an online device
					// reserved by this user becomes Ready; one owned by someone else becomes
					// InUse; otherwise it becomes Unreserved.
					if (offline) {
						disconnectOffline(device);
					}
					else if (!online) {
						if ("unauthorized".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
							setStatusIfChanged(device, DeviceStatus.Unauthorized);
						}
						else if ("error".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
							setStatusIfChanged(device, DeviceStatus.Error);
						}
						else {
							setStatusIfChanged(device, DeviceStatus.Offline);
						}
					}					
					else if (ownedByUser) {
						// An Open device held by this user is left Open.
						if (device.getState() != DeviceStatus.Open) {
							setStatusIfChanged(device, DeviceStatus.Ready);
						}
					}
					else if (inUse) {
						// An Open device is disconnected before it becomes InUse, so it does not
						// stay open while someone else owns it.
						if (device.getState() == DeviceStatus.Open) {
							disconnectWithoutStatusChange(device);
						}
						setStatusIfChanged(device, DeviceStatus.InUse);
					}
					else { // online and not reserved
						if (device.getState() == DeviceStatus.Open) {
							disconnectWithoutStatusChange(device);
						}
						setStatusIfChanged(device, DeviceStatus.Unreserved);
					}
				}
			}
			// The sweep compares the registry serial number with the cloud udid; a remote device
			// the server no longer lists is disconnected as offline.
			for (AbstractDevice device : DeviceRegistry.getInstance().devices) {
				if (device.getDeviceInfo().isRemote() && ! seenUdids.contains(device.getDeviceInfo().getSerialNumber())) {
					// Remote and not seen in cloud
					disconnectOffline(device);
				}
			}
		} catch (Throwable e) {
			log.warn("Could not monitor cloud server devices", e);
		} finally {
			running = false;
		}
	}

	/**
	 * Disconnects the device and releases its adb bridge but leaves the status for the caller to
	 * set; errors are logged and swallowed.
	 */
	private static void disconnectWithoutStatusChange(AbstractDevice device) {
		try {
			log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber() + " without status change");
			device.disconnect();
			AdbBridgeManager.releaseBridge(device.getDeviceInfo());
		} catch (Throwable e) {
			log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber() + " without status change");
		}
	}

	private void disconnectOffline(AbstractDevice device) {
		try {
			// A device that is already Offline is skipped, so repeated sweeps do not disconnect it
			// again; the status is set before the disconnect.
			if (device.getState() != DeviceStatus.Offline) {
				log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber());
				setStatusIfChanged(device, DeviceStatus.Offline);
				device.disconnect();
				AdbBridgeManager.releaseBridge(device.getDeviceInfo());
			}
		} catch (Throwable e) {
			log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber());
		}
	}
	
	private static void setStatusIfChanged(AbstractDevice device, DeviceStatus deviceStatus) {
		// setState is skipped when the state is already equal.
		if (! device.getState().equals(deviceStatus)) {
			device.setState(deviceStatus);
		}
	}
}
